package com.milevex.cloudmanager

import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.utils.SPUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stub.backend.Account
import stub.backend.Profile
import stub.backend.Running
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger

/** What several tests need: a signed-in user of the backend replacement, and waiting for answers. */
object TestSupport {
    private val phones = AtomicInteger(0)

    /** A phone number no test has used yet in this run. */
    fun newPhone(): String = "1390000" + "%04d".format(phones.incrementAndGet())

    /** A new user of the backend, signed in on the app's side the way a login leaves it. */
    fun signIn(phone: String = newPhone(), password: String = "secret1"): Account {
        val backend = Running.backend
        val account = backend.newAccount(phone, password.md5().md5())
        val session = "PHPSESSID=" + backend.openSession(account)
        val app = RuntimeEnvironment.getApplication()
        SPUtil.put(app, "token", session)
        SPUtil.put(app, "user_id", account.id)
        SPUtil.put(app, "username", phone)
        Constant.requestSession = session
        Constant.userId = account.id
        Constant.user = phone
        return account
    }

    /** The payment service's answer, which only a test gives: the order has been paid. */
    fun markPaid(order: Profile.Order) = synchronized(Running.backend.profile) {
        check(order.status == Profile.UNPAID) { "order ${order.no} is not unpaid" }
        order.status = Profile.PAID
        order.paidAt = LocalDateTime.now()
    }

    /** Runs the main looper for this long: what arrives from other threads meanwhile is handled. */
    fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until the condition holds (answers arrive from other threads). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }
}
