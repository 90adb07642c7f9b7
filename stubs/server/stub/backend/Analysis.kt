package stub.backend

/** The backend replacement's upload (token, stored files) and analysis of recordings, the personal data charts. */
class Analysis(private val backend: Backend)
