/*
 * Contract for web service tasks: two request methods, and a listener for results, errors, no
 * connection and refused access.
 */
package net.jalrenex.webservice;

public interface IWebServiceTask {
    interface RemoteCallListener {
        void onRemoteCallComplete(Object result);

        void onRemoteCallError(String errorMessage);

        void onNoInternetError();

        void onNoAccess();
    }

    void invokeRequestAuthorization(int iTaskType, String email, String facebookToken, String googleToken);

    void invokeGetUpdate();
}
