package com.telbevio.companion.data

import com.telbevio.companion.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    @Test
    fun registerThenLogInKeepsTheSession() = runBlocking {
        val (login, password) = StandIn.newUser()
        val app = StandIn.pointApp()
        // newUser already left a session, so logging out makes sure the next login creates the
        // token.
        app.authRepository.logout()
        assertEquals(null, app.sessionStore.tokenFlow.first())

        val r = app.authRepository.login(login, password, app, remember = true)
        assertTrue(r is ApiResult.Success)
        assertEquals(login, app.sessionStore.loginFlow.first())
        // remember = true is what stores the login and password pair.
        assertEquals(login to password, SavedCredentials.load(app))
        assertEquals(login, (app.authRepository.me() as ApiResult.Success).data.login)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() = runBlocking {
        val (login, _) = StandIn.newUser()
        // Called without remember, so the saved credentials are left alone.
        val r = StandIn.pointApp().authRepository.login(login, "wrong")
        assertEquals(401, (r as ApiResult.Error).httpCode)
        assertEquals("Неверный логин или пароль", r.message)
    }
}
