package stub.backend

/** The backend replacement's voice prints. */
class Voices(private val backend: Backend)
