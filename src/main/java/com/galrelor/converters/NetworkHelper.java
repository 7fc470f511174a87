/*
 * Builds SSLSocketFactory instances backed by the platform's default trust store and decodes error
 * bodies from Volley failures into the app's error models. Both public factory methods end up
 * passing the default trust managers to createSslSocketFactory. That method picks a legacy factory
 * on devices older than Lollipop and a plain TLS context otherwise.
 */
package com.galrelor.converters;

import android.os.Build;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.network.ssl.LegacySslSocketFactory;

import com.galrelor.android.api.sales.model.MBApiErrorResponse;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.domain.apiModels.ErrorCodeResponse;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>Helper methods for volley</p>
 */
public class NetworkHelper extends Volley {

	/**
	 * init with a null KeyStore loads the system default trust anchors; the checked exceptions are
	 * rethrown unchecked.
	 */
	public static SSLSocketFactory defaultSslSocketFactory() {
		TrustManagerFactory trustManagerFactory;
		try {
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			//noinspection ConstantConditions
			trustManagerFactory.init((KeyStore) null);
		} catch (KeyStoreException exception) {
			throw new RuntimeException(exception);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		return createSslSocketFactory(trustManagerFactory.getTrustManagers());
	}

	/**
	 * Returns exactly what defaultSslSocketFactory returns, built from the same default trust
	 * managers.
	 */
	public static SSLSocketFactory insecureSslSocketFactory() {
		return defaultSslSocketFactory();
	}

	private static SSLSocketFactory createSslSocketFactory(TrustManager[] trustManagers) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				return new LegacySslSocketFactory(trustManagers);
			} else {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				assert sslContext != null;
				// No key managers are supplied, so no client certificate is presented, and a null
				// SecureRandom leaves the platform default in place.
				sslContext.init(null, trustManagers, null);
				return sslContext.getSocketFactory();
			}
		} catch (KeyManagementException exception) {
			throw new RuntimeException(exception);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Returns null when the error or its response is null or the body is empty; data itself is
     * assumed non-null. The body bytes become text with the default charset before deserializing.
     */
    public static ErrorCodeResponse parseErrorResponse(VolleyError error) {
        if(error != null && error.networkResponse != null && error.networkResponse.data.length > 0){
            return AuthUtils.deserialize(new String(error.networkResponse.data), ErrorCodeResponse.class);
        } else {
            return null;
        }
    }

    /**
     * Expects the body to deserialize as an array of errors and returns its first element; if
     * nothing was sent or parsed, or the array is empty, it returns a new MBApiErrorResponse
     * instead of null.
     */
    public static MBApiErrorResponse parseApiErrorResponses(VolleyError error) {
        MBApiErrorResponse[] response = null;
        if(error != null && error.networkResponse != null && error.networkResponse.data.length > 0){
             response = AuthUtils.deserialize(new String(error.networkResponse.data), MBApiErrorResponse[].class);
        }
        return response != null && response.length > 0 ? response[0] : new MBApiErrorResponse();
    }
}
