/*
 * Exchanges a code the user pastes for a logged-in session, then hands off to MainActivity. On
 * create, an existing session skips the form entirely. Each login tap validates input, locks the
 * button, runs the exchange on the IO dispatcher inside the activity's lifecycle scope, and either
 * navigates or shows the error text.
 */
package online.welvinia.android.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.welvinia.android.LumiApp
import online.welvinia.android.R
import online.welvinia.android.api.ApiException

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as LumiApp
        // Returning before setContentView means no login layout is inflated when a session already
        // exists.
        if (app.session.isLoggedIn) return goMain()
        setContentView(R.layout.activity_login)
        val codeInput = findViewById<EditText>(R.id.codeInput)
        val loginBtn = findViewById<TextView>(R.id.loginBtn)
        val errorText = findViewById<TextView>(R.id.errorText)
        val progress = findViewById<ProgressBar>(R.id.progress)

        loginBtn.setOnClickListener {
            // A null text becomes an empty string, and surrounding whitespace is dropped, so a
            // blank paste counts as empty.
            val code = codeInput.text?.toString().orEmpty().trim()
            if (code.isEmpty()) {
                errorText.visibility = View.VISIBLE
                errorText.text = "Вставь код из бота"
                return@setOnClickListener
            }
            errorText.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // The button stays disabled until the request ends, so repeated taps cannot start
            // overlapping exchanges.
            loginBtn.isEnabled = false
            lifecycleScope.launch {
                try {
                    // The returned value is ignored; only the absence of an exception counts as
                    // success.
                    withContext(Dispatchers.IO) { app.api.exchangeCode(code) }
                    goMain()
                } catch (e: ApiException) {
                    errorText.visibility = View.VISIBLE
                    errorText.text = e.message ?: "Ошибка входа"
                } catch (e: Exception) {
                    errorText.visibility = View.VISIBLE
                    errorText.text = e.message ?: "Сеть недоступна"
                } finally {
                    progress.visibility = View.GONE
                    loginBtn.isEnabled = true
                }
            }
        }
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Removing the login screen from the back stack keeps Back in MainActivity from returning
        // here.
        finish()
    }
}
