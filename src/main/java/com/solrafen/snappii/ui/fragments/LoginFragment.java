/*
 * Shows a login dialog that reads an email and password, validates them, sends a login command
 * through the shared API client and passes the reply to a LoginResponseHandler. An optional
 * operation name and consumer id travel from newInstance through the fragment arguments into that
 * command. Buttons get listeners only when the app config is present. The request disposable saved
 * at subscription is disposed in onDestroy together with the requestor. On success the dialog
 * closes and the LoginListener, if one is set, receives the user info; the sign-up button opens
 * either SignupFragment or a custom form fragment.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.BaseApiRequest;
import com.solrafen.snappii.network.responses.UserLoginResponse;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class LoginFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Both stay null unless newInstance received two non-null values; they are passed unchanged to
	 * the login command.
	 */
	private String operationName = null;
	private String consumerId = null;
	private EditText txtLogin, txtPassword;
	private Config config;
	private NewSnappiiRequestor requestor;
	/**
	 * Assigned in the observer's onSubscribe, so it holds only the most recent login call.
	 */
	private Disposable request;
	/**
	 * Called after a successful login, and also handed to SignupFragment so a sign-up reports
	 * through the same listener.
	 */
	private LoginListener loginListener;

	/**
	 * Create a new LoginFragment instance
	 */
	public static LoginFragment newInstance(String operationName, String consumerId) {
        LoginFragment fragment = new LoginFragment();
		// Arguments are stored only when both values are given; with either one null, neither is
		// stored and onCreateView leaves both fields null.
		if (operationName != null && consumerId != null) {
			Bundle bundle = new Bundle();
		    bundle.putString("operationName", operationName);
		    bundle.putString("consumerId", consumerId);
		    fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before onCreateView, which gives it to the forgot-password listener; onDestroy
		// destroys it.
		requestor = new NewSnappiiRequestor();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments the two fields keep their null defaults.
		if (bundle != null) {
			operationName = bundle.getString("operationName");
			consumerId = bundle.getString("consumerId");
		}
		View view = inflater.inflate(R.layout.login_layout, container, true);
		// Android accepts requestFeature only before the window's content is set, so it has to
		// happen while the view is being created.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		config = SnappiiApplication.getConfig();
		// With no config no button gets a listener, but the labels are still localized and the
		// view is returned.
		if (config != null) {
			// The member-id label and field appear only for the member type ownerAssigned;
			// otherwise they keep the layout's visibility.
			if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")){
				view.findViewById(R.id.label_member_id).setVisibility(View.VISIBLE);
				view.findViewById(R.id.txt_member_id).setVisibility(View.VISIBLE);
			}

			txtLogin = view.findViewById(R.id.txt_login_email);
			txtPassword = view.findViewById(R.id.txt_login_password);
			// The fragment handles both login and sign-up clicks itself and dispatches on the view
			// id in onClick.
			view.findViewById(R.id.btn_login).setOnClickListener(this);
			view.findViewById(R.id.btn_forgot_password)
					.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));
			// The sign-up label and button are shown and wired only when sign-up is enabled, so a
			// sign-up click can reach onSignup only in that case.
			if (LoginUtils.isSignUpEnabled()) {
				view.findViewById(R.id.label_signup).setVisibility(View.VISIBLE);
				Button btnSignup = view.findViewById(R.id.btn_signup);
				btnSignup.setVisibility(View.VISIBLE);
				btnSignup.setOnClickListener(this);
			}
		}
		localize(view);
		return view;
	}

	/**
	 * Each view's text is set from a localization key; the member-id and sign-up views are
	 * localized even when they stay hidden.
	 */
	private void localize(View view) {
		ViewUtils.localizeView(view, R.id.label_login_email, "sortEmailAddressHeader");
		ViewUtils.localizeView(view, R.id.label_login_password, "passwordPlaceholder");
		ViewUtils.localizeView(view, R.id.label_signup, "loginNotRegisteredText");
		ViewUtils.localizeView(view, R.id.label_member_id, "memberIdPlaceholder");
		ViewUtils.localizeView(view, R.id.btn_login, "loginButton");
		ViewUtils.localizeView(view, R.id.btn_forgot_password, "loginForgotPasswordText");
		ViewUtils.localizeView(view, R.id.btn_signup, "signUpNowButton");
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

	@Override
	public void onStart() {
		super.onStart();

		// safety check
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Makes the dialog as wide as the screen while its height follows the content.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	@Override
	public void onClick(View v) {
		// Clicks from views with any other id are ignored.
		switch (v.getId()) {
			case R.id.btn_login:
				onLogin(v);
				break;
			case R.id.btn_signup:
				onSignup(v);
				break;
		}
	}

	/**
	 * The button stays disabled until validation fails, the handler reports an error, or login
	 * succeeds and the dialog closes; this blocks duplicate requests. If an exception is caught
	 * below, it is enabled again.
	 */
	private void onLogin(final View v) {
		v.setEnabled(false);
		Utils.hideKeyboard(v.getContext(), v);

		try {
			String email = txtLogin.getText().toString();
			String password = txtPassword.getText().toString();

			// An empty message means the credentials passed; any other text is shown as a toast
			// and the button is enabled again.
			String errorMsg = LoginUtils.validateUserCredentials(email, password);
			if (!errorMsg.isEmpty()) {
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
				v.setEnabled(true);
				return;
			}

			final LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), email, new BasicLoginResponseHandler.LoginResponseListener() {
				@Override
				public void onLogin(UserLoginInfo userLoginInfo) {
					// The dialog is dismissed before the toast and the listener call, so the
					// listener runs with the dialog already closing.
					dismiss();

					Toast.makeText(getActivity(),
							Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG).show();
					if (loginListener != null) {
						loginListener.onLogin(userLoginInfo);
					}
				}

				@Override
				public void onError() {
					v.setEnabled(true);
				}
			});

			SingleObserver<UserLoginResponse> singleObserver = new SingleObserver<UserLoginResponse>() {
				@Override
				public void onSubscribe(Disposable disposable) {
					// Keeping the disposable lets onDestroy cancel a reply that is still pending.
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

			BaseApiRequest<UserLoginResponse> command = LoginUtils.loginCommand(email, password, operationName, consumerId);
			// The call runs on an io thread and the result is delivered on the main thread, so the
			// handler can touch views and show toasts.
			SnappiiApiClient.getInstance().execute(command)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(singleObserver);
		} catch (Exception e) {
			Timber.e(e, "On login button click");
			v.setEnabled(true);
		}
	}

    private void onSignup(View view) {
        Utils.hideKeyboard(view.getContext(), view);
        // The login dialog is closed before the sign-up screen opens, so the two are never shown
        // together.
        dismiss();
        FragmentTransaction fTrans = getFragmentManager().beginTransaction();
		// A blank default form id opens the built-in SignupFragment dialog with the same login
		// listener; otherwise a custom form fragment replaces the activity content with a slide
		// animation and goes onto the back stack, so Back returns to the earlier screen.
		if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
			SignupFragment signupFragment = new SignupFragment();
			signupFragment.setListener(loginListener);
			signupFragment.show(fTrans, "dialog");
		} else {
			int animIn = R.animator.slide_in_right;
			int animOut = R.animator.slide_out_left;
			fTrans.setCustomAnimations(animIn, animOut)
					.replace(android.R.id.content, CustomLoginSignupFormFragment.create(config.getDefaultSignUpFormId()))
					.addToBackStack(null)
					.commit();
		}
	}
}
