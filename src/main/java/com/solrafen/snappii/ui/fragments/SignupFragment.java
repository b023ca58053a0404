/*
 * Shows a sign-up dialog that collects a user name, email, password and an optional member id,
 * validates them and sends a user-add command. The command also carries the app id, device id, app
 * state, processor URL and location. The reply goes through the same LoginResponseHandler used for
 * login, keyed by the user name. On success the dialog is dismissed and the listener from
 * setListener receives the user info. The inflated view is kept in a field because the button's
 * click listener looks up the input fields on every click, and onDestroy releases the requestor
 * and the pending request.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.UserAddCommand;
import com.solrafen.snappii.network.responses.UserLoginResponse;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SignupFragment extends DialogFragment {

	/**
	 * Read when the view is created and read again inside the click listener, which uses its own
	 * local copy.
	 */
	Config config;
	private LoginListener listener;
	private NewSnappiiRequestor requestor;
	private Disposable request;
	/**
	 * Kept because the sign-up click listener runs after onCreateView returns and still needs to
	 * find the input fields.
	 */
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestor = new NewSnappiiRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.signup_layout, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Any exception while wiring the view is logged, and the view is returned even if it was
		// only partly set up.
		try {
			config = SnappiiApplication.getConfig();
			// Clickable signup button
			Button btnSignup = view.findViewById(R.id.btn_signup);

			// Both checkbox rows share this listener, and each tap flips the row's checked state.
			final View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView check = (CheckedTextView) v;
					check.setChecked(!check.isChecked());
				}
			};

			CheckedTextView checkBoxReceiveEmails = view.findViewById(R.id.checkBox_receive_emails);
			checkBoxReceiveEmails.setOnClickListener(clickListener);
			CheckedTextView checkBoxUseLocation = view.findViewById(R.id.checkBox_use_location);
			checkBoxUseLocation.setOnClickListener(clickListener);

			config = SnappiiApplication.getConfig();
			// The member-id label and field are shown only for the member type ownerAssigned.
			if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")){
				view.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
				view.findViewById(R.id.txt_member_id).setVisibility(View.VISIBLE);
			}

			btnSignup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v	) {
					Utils.hideKeyboard(v.getContext(), v);
					// Disabled at once to block repeated taps; validation failure and the
					// handler's onError enable it again.
					v.setEnabled(false);
					try {
						EditText txtEmail = view
								.findViewById(R.id.txt_signup_email);
						EditText txtPass = view
								.findViewById(R.id.txt_signup_password);
						EditText txtName = view
								.findViewById(R.id.txt_signup_username);
						EditText txtMemberId = view
								.findViewById(R.id.txt_member_id);

						String password = txtPass.getText().toString();
						String userName = txtName.getText().toString();
						String email = txtEmail.getText().toString();
						// This overload checks the user name as well as the email and password; an
						// empty result means all passed.
						String errorMsg = LoginUtils.validateUserCredentials(email, userName, password);
					if (!errorMsg.isEmpty()) {
						Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
						v.setEnabled(true);
						return;
					}
					// Unlike the login dialog, the handler gets the user name instead of the
					// email.
					final LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), userName, new BasicLoginResponseHandler.LoginResponseListener() {
						@Override
						public void onLogin(UserLoginInfo userLoginInfo) {
							dismiss();
							// show message only if activity exists
							if (getActivity() != null) {
								Toast.makeText(getActivity(), Utils.getLocalString("signupSuccessMessage", "You have successfully registered"),
										Toast.LENGTH_LONG).show();
							}
							if (listener != null) {
								listener.onLogin(userLoginInfo);
							}
						}

						@Override
						public void onError() {
							v.setEnabled(true);
						}
					});

						Config config = SnappiiApplication.getConfig();
						String appId = config.getAppId();
						String deviceId = Utils.getDeviceId();
						String appState = config.getAppState();
						// An empty member-id field is sent as null, not as an empty string.
						String memberId = StringUtils.isEmpty(txtMemberId.getText()) ? null : txtMemberId.getText().toString();
						String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();

						// Every field is set on the builder before build, so the command carries
						// both the form values and the app and device data.
						UserAddCommand command = new UserAddCommand.Builder(processorUrl)
								.setAppId(appId).setDeviceId(deviceId).setAppState(appState)
								.setEmail(email).setPassword(password).setUserName(userName)
								.setMemberId(memberId).setLocation(SnappiiApplication.getInstance().getLocation())
								.build();

						SingleObserver<UserLoginResponse> singleObserver = new SingleObserver<UserLoginResponse>() {
							@Override
							public void onSubscribe(Disposable disposable) {
								request = disposable;
							}

							@Override
							public void onSuccess(UserLoginResponse response) {
								loginResponseHandler.parseResponse(response.getData());
							}

							@Override
							public void onError(Throwable e) {
								loginResponseHandler.onError(e);
							}
						};

						// The request runs on an io thread and its result arrives on the main
						// thread, where the handler may dismiss the dialog and show toasts.
						SnappiiApiClient.getInstance().execute(command)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeOn(Schedulers.io())
                                .subscribe(singleObserver);

					} catch (Exception e) {
						// Exceptions while reading the fields or building or sending the request
						// are logged here.
						Timber.e(e, "On signup");
					}
				}
			});

			localize(view);
		} catch (Exception e) {
			Timber.e(e, "Signup activity");
		}
		return view;
	}

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the label and button texts with localized strings for their keys.
	 */
	private void localize(View view) {
		ViewUtils.localizeView(view, R.id.textView1, "userNamePlaceholder");
		ViewUtils.localizeView(view, R.id.textView2, "sortEmailAddressHeader");
		ViewUtils.localizeView(view, R.id.textView3, "passwordPlaceholder");
		ViewUtils.localizeView(view, R.id.btn_signup, "signupButton");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requestor.destroy();
		// A reply that comes after the dialog is gone is dropped, so it dismisses no detached fragment.
		if (request != null) {
			request.dispose();
		}
	}

}
