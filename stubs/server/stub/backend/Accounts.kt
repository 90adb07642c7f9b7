package stub.backend

/** The backend replacement's sign-in, registration and password endpoints, the SMS gateway stand-in, the agreement pages. */
class Accounts(private val backend: Backend)
