/*
 * Collects sign-up or sign-in details from four text fields, checks them when the send button is
 * clicked, saves the credentials to private shared preferences and then passes them to
 * UserNotesApiUtil.authorize. onCreate opens the preferences and onCreateView binds the fields and
 * the email validator, and onClick needs both to have run. A non-empty confirmation field selects
 * the new-user path, which also requires matching passwords and a display name. An empty
 * confirmation field selects the existing-user path, which needs only a password. Each failed
 * check shows an error dialog, and a missing network connection shows a toast instead.
 */
package net.jalrenex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.CustomDialog;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.UserNotesApiUtil;

import org.apache.commons.validator.routines.EmailValidator;

public class AuthenticateFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = AuthenticateFragment.class.getSimpleName();

    /**
     * Opened in onCreate and written in onClick with the USER_NOTES_* keys before authorization is
     * requested.
     */
    private SharedPreferences settings;
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * Whether this field is empty decides which path onClick takes.
     */
    private EditText repasswordEditText;

    private EditText displayNameEditText;

    private EmailValidator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences are opened here, before any view exists, so that settings is never null
        // by the time a click arrives.
        settings = getActivity().getSharedPreferences("EBIBLIA_SETTTINGS", Activity.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout parameters are not applied to the
        // returned view.
        View ret = inflater.inflate(R.layout.authenticate_screen, null);
        emailEditText = (EditText) ret.findViewById(R.id.SignUpEmail);

        passwordEditText = (EditText) ret.findViewById(R.id.SignUpPassword);
        repasswordEditText = (EditText) ret.findViewById(R.id.SignUpPasswordConfirm);

        displayNameEditText = (EditText) ret.findViewById(R.id.SignUpDisplayName);

        ret.findViewById(R.id.SignUpSend).setOnClickListener(this);
        validator = EmailValidator.getInstance();
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.SignUpSend:
                // Checks run in a fixed order and stop at the first failure: network, then
                // non-empty email, then email format, then the password branch.
                if (CommonUtils.hasNetworkConnection(getActivity())) {
                    if (emailEditText.getText().toString().length() > 0) {
                        if (validator.isValid(emailEditText.getText().toString())) {
                            LogService.log(TAG, "EMAIL VALID!");

                            // A filled confirmation field marks a new account, and an empty one
                            // marks an existing user signing in.
                            if (repasswordEditText.getText().toString().length() > 0) {
                                LogService.log(TAG, "NEW USER REPASSWORD IS ENTERED");

                                // Exact string comparison. Because the confirmation is known to be
                                // non-empty here, a match also guarantees a non-empty password.
                                if (passwordEditText.getText().toString().equals(repasswordEditText.getText().toString())) {
                                    // A display name is required only when creating an account.
                                    if (displayNameEditText.getText().toString().length() < 1) {
                                        CustomDialog alert = new CustomDialog(getActivity());
                                        alert.setTitle(R.string.error_title);
                                        alert.setCancelable(true);
                                        alert.setCanceledOnTouchOutside(true);
                                        alert.setMessage(getResources().getString(R.string.display_name_missing));
                                        alert.show();
                                    } else {
                                        // Each value is committed synchronously in its own edit,
                                        // and all three are stored before authorize is called,
                                        // whatever that call then does.
                                        settings.edit().putString("USER_NOTES_EMAIL", emailEditText.getText().toString()).commit();
                                        settings.edit().putString("USER_NOTES_PASSWORD", passwordEditText.getText().toString()).commit();
                                        settings.edit().putString("USER_NOTES_DISPLAY_NAME", displayNameEditText.getText().toString()).commit();

                                        Constants.FROM_AUTHENTICATE_SCREEN = true;

                                        // The key argument is the fixed prefix joined to the
                                        // device id. The trailing -1 is passed through unchanged,
                                        // as on the sign-in path.
                                        UserNotesApiUtil.authorize(getActivity(), "RequestAuthorization", "YOUR_API_KEY-" + UserNotesApiUtil.getUniqueDeviceId(), emailEditText.getText().toString(), passwordEditText.getText().toString(), displayNameEditText.getText().toString(), -1);

                                        // The keyboard is hidden using the clicked button's window
                                        // token.
                                        hideSoftKeyboard(v);
                                    }
                                } else {
                                    CustomDialog alert = new CustomDialog(getActivity());
                                    alert.setTitle(R.string.error_title);
                                    alert.setMessage(getResources().getString(R.string.password_error));
                                    alert.setCancelable(true);
                                    alert.setCanceledOnTouchOutside(true);
                                    alert.show();
                                }
                            } else {
                                // On this path the display name is neither checked nor stored, but
                                // its current text, possibly empty, is still passed to authorize.
                                LogService.log(TAG, "OLD USER REPASSWORD IS NOT ENTERED");

                                if (passwordEditText.getText().toString().length() > 0) {
                                    settings.edit().putString("USER_NOTES_EMAIL", emailEditText.getText().toString()).commit();
                                    settings.edit().putString("USER_NOTES_PASSWORD", passwordEditText.getText().toString()).commit();

                                    Constants.FROM_AUTHENTICATE_SCREEN = true;

                                    UserNotesApiUtil.authorize(getActivity(), "RequestAuthorization", "YOUR_API_KEY-" + UserNotesApiUtil.getUniqueDeviceId(), emailEditText.getText().toString(), passwordEditText.getText().toString(), displayNameEditText.getText().toString(), -1);

                                    hideSoftKeyboard(v);
                                } else {
                                    CustomDialog alert = new CustomDialog(getActivity());
                                    alert.setTitle(R.string.error_title);
                                    alert.setMessage(getResources().getString(R.string.password_missing));
                                    alert.setCancelable(true);
                                    alert.setCanceledOnTouchOutside(true);
                                    alert.show();
                                }
                            }
                        } else {
                            LogService.log(TAG, "EMAIL INVALID!");
                            CustomDialog alert = new CustomDialog(getActivity());
                            alert.setTitle(R.string.error_title);
                            alert.setMessage(getResources().getString(R.string.invalid_email));
                            alert.setCancelable(true);
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    } else {
                        CustomDialog alert = new CustomDialog(getActivity());
                        alert.setTitle(R.string.error_title);
                        alert.setMessage(getResources().getString(R.string.no_email));
                        alert.setCancelable(true);
                        alert.setCanceledOnTouchOutside(true);
                        alert.show();
                    }
                } else {
                    LogService.toast(getActivity(), getString(R.string.no_internet_connection));
                }
                break;
        }
    }

    /**
     * All four fields are null until onCreateView runs. In that case nothing is cleared; otherwise
     * all four are cleared together.
     */
    public void clearInputText() {
        if (emailEditText != null && passwordEditText != null && repasswordEditText != null && displayNameEditText != null) {
            emailEditText.setText("");

            passwordEditText.setText("");
            repasswordEditText.setText("");

            displayNameEditText.setText("");
        }
    }

    /**
     * Requires the fragment to be attached, because the input method service is fetched through
     * getActivity().
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
