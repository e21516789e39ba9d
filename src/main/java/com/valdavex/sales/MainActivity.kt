/*
 * The app's only activity. It shows the sign-in screen while no session is stored, otherwise the
 * main screen: DD9RootHeader over DD9RootInnerContent, with the state holders that both share, the
 * location-permission launcher that attendance uses and the profile dialog with logout.
 */
package com.valdavex.sales

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These three are created on every onCreate and passed down as plain parameters, so a
        // recreated activity gets fresh instances.
        val api = DD9Api(this)
        val sessions = SecureSession(this)
        val printer = ReceiptPrinter(this)
        // The activity itself is passed so the composables can start services and read permissions
        // without casting the context.
        setContent { MaterialTheme { DD9Root(this, api, sessions, printer) } }
    }
}

@Composable
private fun DD9Root(activity: MainActivity, api: DD9Api, sessions: SecureSession, printer: ReceiptPrinter) {
    val scope = rememberCoroutineScope()
    // Sign-in state is decided once, by whether a token is stored. The stored user shows until the
    // dashboard load replaces it.
    val loggedIn = remember { mutableStateOf(sessions.readToken() != null) }
    val user = remember { mutableStateOf(sessions.readUser()) }
    val dashboard = remember { mutableStateOf<JSONObject?>(null) }
    val shift = remember { mutableStateOf<JSONObject?>(null) }
    // An empty string means no error; the error strips test it with isNotBlank.
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("home") }
    val showProfileDialog = remember { mutableStateOf(false) }
    // postAttendance increments this after each successful action, which resets the attendance
    // form.
    val attendanceVersion = remember { mutableIntStateOf(0) }
    // A tracking resume that is waiting on the permission dialog.
    val pendingResume = remember { mutableStateOf(false) }
    // A start payload kept while the permission dialog is open, posted only once fine location is
    // granted.
    val pendingStart = remember { mutableStateOf<JSONObject?>(null) }
    val initialReturnId = remember { mutableIntStateOf(0) }
    // Goes on with what attendance kept while the permission was asked for.
    val requestLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val start = pendingStart.value
        // The kept payload is cleared before it is acted on, so a later permission result cannot
        // post the same start twice.
        pendingStart.value = null
        // Only the fine-location grant counts. Granting approximate location alone takes the
        // refusal branch.
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            if (start != null) {
                postAttendance(scope, loading, error, api, activity, sessions, shift, attendanceVersion, user, dashboard, "start", start)
            }
            // startTracking reads the shift as it is now and does nothing when there is none.
            if (pendingResume.value) startTracking(activity, shift.value)
        } else {
            error.value = "Izin lokasi presisi diperlukan untuk absensi dan pelacakan."
        }
        // This is reset after either outcome, so a refusal drops the resume request instead of
        // keeping it for later.
        pendingResume.value = false
    }

    // The remembered holders and the launcher are set up above this early return, so they keep
    // their state across sign-in. The code after it runs only while signed in.
    if (!loggedIn.value) {
        SignInScreen(api, sessions, error) { signedIn ->
            user.value = signedIn
            error.value = ""
            // Setting loggedIn recomposes into the main screen, which starts its own dashboard
            // load.
            loggedIn.value = true
        }
        return
    }
    // The Unit key runs this once each time the main screen enters composition, including right
    // after sign-in.
    LaunchedEffect(Unit) { loadDashboard(api, user, dashboard, shift, error) }
    // Back returns to home from any other tab. On home the handler is disabled, so the system
    // handles back as usual.
    BackHandler(enabled = tab.value != "home") { tab.value = "home" }
    // DD9RootInnerContent returns content that takes the Scaffold padding, invoked in the Scaffold
    // below.
    val inner = DD9RootInnerContent(
        user.value?.optString("role").orEmpty(), scope, api, activity, requestLocation, sessions, printer, error, loading,
        tab, user, dashboard, shift, attendanceVersion, pendingResume, pendingStart, initialReturnId
    )
    Scaffold(topBar = { DD9RootHeader(tab, showProfileDialog) }) { padding -> inner(padding) }
    if (showProfileDialog.value) {
        // The user is read once here, so all three lines of the dialog show the same profile.
        val profile = user.value
        AlertDialog(
            onDismissRequest = { showProfileDialog.value = false },
            title = { Text(profile?.optText("name").orEmpty(), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Peran: ${profile?.optText("role").orEmpty()}")
                    Text("Cabang: ${profile?.optText("branch_name").orEmpty()}")
                }
            },
            confirmButton = {
                Button(onClick = {
                    showProfileDialog.value = false
                    scope.launch { dd9RootLogout(api, activity, sessions, loggedIn, user, dashboard, shift, loading, tab) }
                }) { Text("Keluar") }
            },
            dismissButton = { TextButton(onClick = { showProfileDialog.value = false }) { Text("Tutup") } }
        )
    }
}

/** Signs in with user name and password; the backend's refusal shows in the error strip. */
@Composable
private fun SignInScreen(api: DD9Api, sessions: SecureSession, error: MutableState<String>, onSignedIn: (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        if (error.value.isNotBlank()) ErrorStrip(error.value) { error.value = "" }
        Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center) {
            Text("DD9 Mobile", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("Masuk dengan akun sales Anda.", color = Muted)
            Spacer(Modifier.height(20.dp))
            // Trimming on every change means leading and trailing spaces can never be entered in
            // the user name.
            OutlinedTextField(username.value, { username.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Nama pengguna") }, singleLine = true)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Kata sandi") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            Spacer(Modifier.height(18.dp))
            // busy disables the button while the request runs, and finally clears it after success
            // or failure alike.
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            val response = api.post("auth/login", JSONObject().put("username", username.value).put("password", password.value))
                            // getJSONObject and getString throw when the field is missing. That
                            // lands in the catch with its message, before anything is saved.
                            val signedIn = response.getJSONObject("user")
                            // The session is saved before onSignedIn, so a token exists before the
                            // main screen starts loading.
                            sessions.save(response.getString("token"), signedIn)
                            onSignedIn(signedIn)
                        } catch (e: Exception) {
                            error.value = e.message ?: "Masuk gagal."
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Teal)
            ) { Text("Masuk", fontWeight = FontWeight.Bold) }
        }
    }
}
