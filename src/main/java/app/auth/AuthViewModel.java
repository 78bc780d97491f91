/*
 * Carries the auth dialog's outcomes as single-use events: login success, login failure with a
 * message, and logout, which holds either LogoutSuccess or a LabelItem with the error message.
 * Each notify method posts with postValue, so WebView and bridge threads may call them. If several
 * values are posted before delivery, observers receive only the latest one.
 */
package app.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.net.OneTimeEvent;

import model.label.AuthEvent;
import model.label.LabelItem;
import model.label.LogoutSuccess;

public class AuthViewModel extends ViewModel {
    private final MutableLiveData<OneTimeEvent<Void>> loginSuccessData = new MutableLiveData<>();
    public final LiveData<OneTimeEvent<Void>> loginSuccess = loginSuccessData;

    private final MutableLiveData<OneTimeEvent<String>> loginFailureData = new MutableLiveData<>();
    public final LiveData<OneTimeEvent<String>> loginFailure = loginFailureData;

    private final MutableLiveData<OneTimeEvent<AuthEvent>> logoutData = new MutableLiveData<>();
    public final LiveData<OneTimeEvent<AuthEvent>> logout = logoutData;

    void notifyFailure(String failMessage) {
        loginFailureData.postValue(new OneTimeEvent<>(failMessage));
    }

    void notifySuccess() {
        loginSuccessData.postValue(new OneTimeEvent<>(null));
    }

    void notifyLogoutError(String failMessage) {
        logoutData.postValue(new OneTimeEvent<>(new LabelItem(failMessage)));
    }

    void notifyLogout() {
        logoutData.postValue(new OneTimeEvent<>(new LogoutSuccess()));
    }
}
