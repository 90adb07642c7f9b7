package stub.backend

/** The backend replacement's the user's recording badges. */
class Devices(private val backend: Backend)
