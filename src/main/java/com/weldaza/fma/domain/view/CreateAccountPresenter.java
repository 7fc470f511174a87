package com.weldaza.fma.domain.view;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.request.ClientsRequest;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.createaccount.ValidateTextEmail;
import com.galrelor.data.session.SessionManager;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.Gender;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionCountry;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Class handles the data requirements for creating an account.
 */
public class CreateAccountPresenter extends BaseViewDomain {

	/**
	 * The account create steps.
	 * 
	 */
	public enum CreateAccountStep {
		EMAIL_CHECK, CREATE_ACCOUNT
	}

	public static final String TAG = "f";
	
	public static final String SAVED_STATE_KEY = TAG
			+ ".SAVED_INSTANCE_STATE_FRAGMENT_STATE";

	private CreateAccountStep step;

	private ValidateTextEmail emailValidator;
	private CreateAccountFieldInfo fieldInfo;
	private CreateAccountListener listener;

	public CreateAccountPresenter(CreateAccountListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// The bundle must hold a step name written by saveInstanceState; valueOf throws when
			// the string is null or matches no CreateAccountStep constant.
			setStep(CreateAccountStep.valueOf(savedInstanceState.getString(SAVED_STATE_KEY)));
		}
	}
	
	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		super.saveInstanceState(savedInstanceState);
		// step must be set before saving, since name() is called on it directly.
		savedInstanceState.putString(SAVED_STATE_KEY, step.name());
	}

	/**
	 * Sends a request for a token. If success, will send a request to query if the email is already taken. Calls
	 * back through onEmailValid when the email is valid or onError for any errors.
	 */
	public void checkEmail(final String email) {
		ApiRequestManager.getInstance().getTokenApi()
				.requestGuestToken(token -> checkEmailAvailable(email, token),
						error -> onTokenError(error));
	}

	/**
	 * Send a request to check if the email is already taken. Calls
	 * back through onEmailValid when the email is valid or onError for any errors.
	 */
	private void checkEmailAvailable(final String email, final Token token) {

		// With a null token no lookup is sent and no listener callback fires, so the caller gets
		// neither onEmailValid nor onError.
		if (token != null)
			ApiRequestManager.getInstance().getUserApiService().lookupEmail(email, token,
					this::onEmailCheckPassed, this::onEmailCheckError);
	}

	/* callbacks */
	
	private void onEmailCheckPassed(Void aVoid) {

		if (listener != null) {
			listener.onEmailValid();
		}

	}

	private void onEmailCheckError(final VolleyError error) {
		// Only a 404 with a network response counts as not found; other status codes, errors
		// without a response and a null error all go to onError.
		if (error != null && error.networkResponse != null
				&& error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
			
			/*
			 * A 404 response is reported as the email not being found.
			 */

			if (listener != null) {
				listener.onEmailNotFound();
			}
		} else {
			if (listener != null) {
				listener.onError(error);
			}
		}
	}

	private void onTokenError(final VolleyError error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	public String getGenderApiString(int position) {
		// position indexes Gender.values() order, the same order getGenderDisplayNames uses, so a
		// position picked from the display list maps to its API string. An out-of-range position
		// throws ArrayIndexOutOfBoundsException.
		return getGenderApiStrings()[position];
	}
	
	public String[] getGenderApiStrings() {
		Gender[] genders = Gender.values();
		String[] genderStrings = new String[genders.length];
		for (int i = 0; i < genders.length; i++) {
			genderStrings[i] = genders[i].getApiString();
		}
		return genderStrings;
	}
	
	public String[] getGenderDisplayNames(Context context) {
		Gender[] genders = Gender.values();
		String[] genderStrings = new String[genders.length];
		for (int i = 0; i < genders.length; i++) {
			genderStrings[i] = context.getString(genders[i].getDisplayResource());
		}
		return genderStrings;
	}

	public boolean validateEmail(String rawValue) {
		// The validator and field holder are created once and reused; each call overwrites the
		// stored value.
		if (emailValidator == null) {
			emailValidator = new ValidateTextEmail();
		}
		if (fieldInfo == null) {
			fieldInfo = new CreateAccountFieldInfo();
		}
		fieldInfo.setValue(rawValue);
		return emailValidator.validate(fieldInfo);
	}

	public CreateAccountStep getStep() {
		return step;
	}

	public void setStep(CreateAccountStep step) {
		this.step = step;
	}

	public void loadCountries() {
		ApiRequestManager.getInstance().getUserApiService()
				.getCountries(this::onCountriesLoaded, this::onCountriesRequestError);
	}

	/* callbacks */

	private void onCountriesLoaded(WorldRegionCountry[] countries) {
		if (listener != null) {
			// Locale.getCountry returns an empty string when the default locale has no country,
			// which keeps position 0.
			String countryCode = Locale.getDefault().getCountry();
			int defaultPosition = 0;
			if (!"".equals(countryCode)) {
				boolean found = false;
				// defaultPosition ends at the index of the matching code, e.g. locale "FR" with
				// codes [US, FR, DE] gives 1; no match resets it to 0.
				for (WorldRegionCountry country : countries) {
					if (countryCode.equals(country.getCode())) {
						found = true;
						break;
					}
					defaultPosition++;
				}
				if (!found) {
					defaultPosition = 0;
				}
			}
			listener.onCountriesAvailable(countries, defaultPosition);
		}
	}

	private void onCountriesRequestError(VolleyError error) {
		if (listener != null) {
			listener.onCountriesError(error);
		}
	}

	public void createAccount(String siteId, String firstName, String lastName,
			String email, String password, String gender, String birthdate) {

		// create and populate a User object
		User user = new User(0, email, password, firstName, lastName, null,
				null, null, null, gender, null, null, birthdate, false, false,
				null);

		user.setPassword(password);

		// Steps run in order: token, submitUser, login, store token, fetch current user, store
		// user, load its client, then onAccountCreated. A failure at any step ends the chain with
		// onError.
		ApiRequestManager.getInstance()
				.getTokenApi()
				.requestGuestToken(token -> createAccountWithToken(siteId, user, email, password, token),
						error -> onCreateError(error));
	}

	/**
	 * Internal method to send the create account to the MBO API using a valid token.
	 */
	private void createAccountWithToken(final String siteId, final User user,
			final String email, final String password, final Token token) {

		// A null token stops the chain without telling the listener.
		if (token != null)
			ApiRequestManager
					.getInstance()
					.getUserApiService()
					.submitUser(siteId, user, token,
							clientId -> logIn(email, password, clientId),
							error -> onAccountCreateError(error));
	}

	/**
	 * Sends a login request to the MBO API with the user's provided credentials.
	 */
	private void logIn(final String email, final String password,
			final Integer clientId) {

		// clientId from submitUser is not used; the session is opened with the email and password
		// just registered.
		SessionManager.login(email, password,
				token -> onTokenReceived(token), this::onLoginError);

	}

	private void onTokenReceived(final Token token) {

		// hold on to the token
		SessionManager.setToken(token);
		
		// The token is stored first so the session holds it before the current user is requested.
		ApiRequestManager.getInstance().getUserApiService().fetchUser(
				this::onUserReceived, error -> onUserError(error));

	}

	private void onUserReceived(final User user) {

		// hold on to the user
		SessionManager.setUser(user);

		// follow-up call whose result is ignored
		ApiRequestManager
				.getInstance()
				.getUserApiService()
				.activateUser(v -> ignoreResult(v),
						error -> ignoreError(error));
		
		// The account's client is loaded, as a sign-in loads it, right after activateUser is
		// sent, without waiting for activateUser, whose result and errors are dropped.
		new ClientsRequest(this::onUserError, this::onClientReceived, true, false).execute();
	}

	private void onClientReceived(final GetClientsResponse response) {
		Application.getInstance().getSession().setClient(response.getClient());
		if (listener != null) {
			listener.onAccountCreated();
		}
	}

	private void onUserError(final VolleyError error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	private void onLoginError(final VolleyError error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	private void onAccountCreateError(final VolleyError error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	private void onCreateError(final VolleyError error) {
		if (listener != null) {
			listener.onError(error);
		}
	}
	
	private static void ignoreResult(Void result) {
		// do nothing
	}

	private static void ignoreError(VolleyError error) {
		// do nothing
	}

	public interface CreateAccountListener {
		public void onCountriesAvailable(WorldRegionCountry[] countries,
				int defaultPosition);

		public void onCountriesError(Exception exception);

		public void onEmailValid();

		public void onEmailNotFound();

		public void onAccountCreated();

		public void onError(Exception exception);
	}
}
