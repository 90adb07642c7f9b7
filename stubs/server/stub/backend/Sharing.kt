package stub.backend

/** The backend replacement's sharing data between users. */
class Sharing(private val backend: Backend)
