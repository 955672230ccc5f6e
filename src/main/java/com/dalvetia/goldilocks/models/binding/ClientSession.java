/*
 * Keeps the client id, request counter and last-use time that identify this app in binding
 * messages, with a 30-minute idle expiry, and exposes binding and connection state as LiveData.
 * Each id fetch refreshes the expiry and writes all three values to ClientPrefs.
 */
package com.dalvetia.goldilocks.models.binding;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvetia.goldilocks.models.msg.MessageId;

public final class ClientSession {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long SESSION_EXPIRATION = 30 * 60 * 1000;
    private final ClientPrefs prefs;
    private final MutableLiveData<BindingState> bindingState = new MutableLiveData<>();
    private final MutableLiveData<ConnectionStatus> connStatus = new MutableLiveData<>();
    private MessageId clientId;
    private int reqId;
    private long lastUsed;

    ClientSession(ClientPrefs prefs) {
        this.prefs = prefs;
        // A stored time within the expiry restores the persisted ids. Otherwise, including when no
        // time was stored and 0 is read, a new random id with counter 0 is created and saved.
        lastUsed = this.prefs.getLastUsedDate();
        if (isSessionValid()) {
            // Get persisted IDs
            clientId = this.prefs.getClientId();
            reqId = this.prefs.getReqId();
        } else {
            renewSession();
            persist();
        }
        connStatus.postValue(ConnectionStatus.NEUTRAL);
    }

    MessageId getOrRenewClientId() {
        if (!isSessionValid()) {
            renewSession();
        }
        lastUsed = System.currentTimeMillis();
        persist();
        return clientId;
    }

    int getReqId() {
        return reqId;
    }

    /**
     * Renews first when the session has expired, so after 30 idle minutes the next id is 1 under a
     * new client id.
     */
    int nextReqId() {
        if (!isSessionValid()) {
            renewSession();
        }
        reqId++;
        lastUsed = System.currentTimeMillis();
        persist();
        return reqId;
    }

    /**
     * postValue delivers on the main thread later, so getValue, and therefore isBound, may still
     * see the previous state right after this call.
     */
    void setBindingState(BindingState newState) {
        bindingState.postValue(newState);
    }

    LiveData<BindingState> getBindingState() {
        return bindingState;
    }

    boolean isBound() {
        BindingState state = bindingState.getValue();
        return state != null && state.getStage() == BindingState.BindingStage.BINDING_OK;
    }

    void setConnStatus(ConnectionStatus status) {
        connStatus.postValue(status);
    }

    LiveData<ConnectionStatus> getConnStatus() {
        return connStatus;
    }

    @Override
    public String toString() {
        return "ClientId " + clientId + " reqId: " + reqId;
    }

    private boolean isSessionValid() {
        return System.currentTimeMillis() < lastUsed + SESSION_EXPIRATION;
    }

    private void renewSession() {
        clientId = MessageId.newRandom();
        reqId = 0;
        lastUsed = System.currentTimeMillis();
    }

    private void persist() {
        prefs.saveBinding(clientId, reqId, lastUsed);
    }
}
