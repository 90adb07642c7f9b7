package stub.backend

/** The backend replacement's the recordings: list, detail, rename, delete, start/end events, the app version. */
class Records(private val backend: Backend)
