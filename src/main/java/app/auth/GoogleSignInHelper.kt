/*
 * Starts Google sign-in from a fragment and turns its outcome into a GOOGLE provider paired with
 * an ID token. signInWithGoogle returns that pair directly only when account selection is not
 * required and a previously signed-in account already carries a token; otherwise it launches the
 * sign-in activity and returns null. The caller must then forward the activity result to
 * handleSignInResult, which acts only on this object's request code and yields the pair or null.
 * When account selection is required, the client signs out first so that an account is chosen
 * again.
 */
package app.auth

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.GoogleServicesHelper
import kotlin.jvm.JvmStatic
import app.ui.fragments.Logger2
import app.extensions.canExecuteTransaction

object GoogleSignInHelper {

    /**
     * Ties the launched sign-in activity to handleSignInResult, which ignores results carrying any
     * other request code.
     */
    private const val RC_GOOGLE_SIGN_IN = 7432

    @JvmStatic
    @Suppress("UNUSED_VALUE", "NAME_SHADOWING")
    fun signInWithGoogle(
        fragment: Fragment,
        requireAccountSelection: Boolean = true
    ): Pair<SingleSignOnProvider, String>? {

        // Returns null and launches nothing when canExecuteTransaction reports false.
        if (!fragment.canExecuteTransaction()) return null

        // Check if the user is already signed in with Google to get an ID token for google login
        if (!requireAccountSelection) {
            GoogleSignIn
                .getLastSignedInAccount(fragment.requireContext())
                ?.idToken?.let { idToken ->
                    return SingleSignOnProvider.GOOGLE to idToken
                }
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(
                GoogleServicesHelper.webClientId(
                    fragment.requireContext()
                )
            )
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        val mGoogleSignInClient = GoogleSignIn.getClient(fragment.requireActivity(), gso)

        if (requireAccountSelection) {
            // Signing out clears the cached account, so the sign-in intent asks for an account
            // again; the intent is launched in the completion listener, which runs whether the
            // sign-out succeeded or failed.
            mGoogleSignInClient.signOut()
                .addOnCompleteListener {
                    // Now that we're signed out, start the sign-in flow.
                    startGoogleSignIn(fragment, mGoogleSignInClient, it)
                }
        } else {
            fragment.startActivityForResult(mGoogleSignInClient.signInIntent, RC_GOOGLE_SIGN_IN)
        }
        // Null here means the flow is still pending, not that it failed; the token arrives later
        // through handleSignInResult.
        return null
    }

    private fun startGoogleSignIn(
        fragment: Fragment,
        mGoogleSignInClient: GoogleSignInClient,
        task: Task<*>
    ) {
        fragment.startActivityForResult(
            mGoogleSignInClient.signInIntent,
            RC_GOOGLE_SIGN_IN
        )
    }

    @JvmStatic
    fun handleSignInResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Pair<SingleSignOnProvider, String>? {
        when (requestCode) {
            RC_GOOGLE_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when sign-in failed; the status code is logged and
                // the method falls through to null, which is also the result when the account has
                // no ID token.
                try {
                    // Google Sign In was successful
                    task.getResult(
                        ApiException::class.java
                    ).idToken?.let { idToken ->
                        return SingleSignOnProvider.GOOGLE to idToken
                    }
                } catch (e: ApiException) {
                    Logger2.log(
                        javaClass.name,
                        "handleSignInResult:failed code=" + e.statusCode
                    )
                }
            }
        }
        return null
    }
}
