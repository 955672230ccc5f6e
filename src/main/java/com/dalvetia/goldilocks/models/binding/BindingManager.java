/*
 * Coordinates binding of this client. A single process-wide instance builds the preferences store
 * and the session that holds ids and observable state, gives that session to the SAF binder and
 * the scheduler, and then subscribes to the event bus. bindSaf runs the SAF exchange first, unless
 * the comm link skips it, and starts the scheduler only when that exchange succeeds; reset stops
 * both. Station info events can restart the SAF exchange or report a rejection. Observers read
 * binding and connection state through LiveData owned by the session.
 */
package com.dalvetia.goldilocks.models.binding;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.saf.SafRepository;
import com.dalvetia.goldilocks.models.msg.FlightCode;
import com.dalvetia.goldilocks.models.msg.GsMessage;
import com.dalvetia.goldilocks.models.msg.ModemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class BindingManager {
    /**
     * Built eagerly when the class initialises, so the first getInstance call runs the constructor
     * and its GoldilocksApplication.getAppContext() call.
     */
    private static final BindingManager INSTANCE = new BindingManager();

    private final ClientPrefs prefs;
    private final ClientSession session;
    private final SafBinder safBinder;
    private final BindingScheduler scheduler;
    private final SafRepository safStore;

    public static BindingManager getInstance() {
        return INSTANCE;
    }

    private BindingManager() {
        prefs = new ClientPrefs(GoldilocksApplication.getAppContext());
        // Binder and scheduler both receive this one session, so they draw request ids from the
        // same counter and write to the same LiveData.
        session = new ClientSession(prefs);
        safBinder = new SafBinder(session);
        scheduler = new BindingScheduler(session);
        safStore = SafRepository.create();
        // Registering only when not yet registered avoids a duplicate registration of this
        // subscriber.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void bindSaf(SafDocument safEntry) {
        // When the link skips SAF binding, the scheduler starts at once with the default bind
        // factory. Otherwise it starts only from the binder's onSuccess, and a binder error leaves
        // the scheduler stopped with the station error code held in a GCS_ERROR state.
        if (CommLinkManager.getInstance().getCommLink().isSafBindingSkipped()) {
            scheduler.start(new MessageFactory.DefaultMessageFactory());
        } else {
            safBinder.start(safEntry, new SafBinder.Callback() {
                @Override
                public void onSuccess() {
                    scheduler.start(new MessageFactory.DefaultMessageFactory());
                }

                @Override
                public void onError(StationErrorCode errorCode) {
                    session.setBindingState(BindingState.gcsError(errorCode));
                }
            });
        }
    }

    public void reset() {
        // State is cleared to not bound first. Then the binder is unregistered and its timeout and
        // sender are cancelled, and the scheduler moves to STOPPED, which cancels both of its
        // repeating loops.
        session.setBindingState(BindingState.notBound());
        safBinder.stop();
        scheduler.stop();
    }

    public LiveData<BindingState> getBindingState() {
        return session.getBindingState();
    }

    public void sendRequest(FlightCode fc) {
        scheduler.sendRequest(fc);
    }

    public void setConnStatus(ConnectionStatus status) {
        session.setConnStatus(status);
    }

    public LiveData<ConnectionStatus> getConnStatus() {
        return session.getConnStatus();
    }

    public void saveSaf(SafDocument newSaf) {
        prefs.setSaf(newSaf);
    }

    @Nullable
    public SafDocument getSaf() {
        // Preferences hold only the SAF system name, and the document is loaded from the
        // repository by that name. It is dropped (null is returned) when its version is not
        // exactly "1", and a null version counts as not "1".
        String safDocument = prefs.getSaf();
        if (safDocument != null) {
            SafDocument document = safStore.load(safDocument);
            if (document != null && !Objects.equals(document.getVersion(), "1")) {
                return null;
            }
            return document;
        } else {
            return null;
        }
    }

    public List<SafDocument> getSafList() {
        // Builds a new list, so the result is never null but may be empty; it applies the same
        // version filter as getSaf.
        List<SafDocument> safDocuments = new ArrayList<>();
        for (SafDocument document : safStore.loadAll()) {
            if (Objects.equals(document.getVersion(), "1")) {
                safDocuments.add(document);
            }
        }
        return safDocuments;
    }

    public void clearBinding() {
        session.setBindingState(BindingState.notBound());
    }

    private void handleStationInfo(GsMessage.StationInfo payload) {
        // Only when the stage is BINDING_OK, each C2_DATA modem that reports NOT_CONFIGURED
        // restarts the SAF exchange with the saved document. Success returns to waiting for drone
        // communication while the scheduler keeps running. Nothing happens when no valid SAF is
        // saved.
        if (session.isBound()) {
            for (ModemInfo mi : payload.getSensors()) {
                if (mi != null && mi.linkType == ModemInfo.LinkType.C2_DATA
                        && mi.state == ModemInfo.ModemState.NOT_CONFIGURED) {
                    SafDocument safEntry = getSaf();
                    if (safEntry != null) {
                        safBinder.start(safEntry, new SafBinder.Callback() {
                            @Override
                            public void onSuccess() {
                                session.setBindingState(BindingState.waitingDroneCom());
                            }

                            @Override
                            public void onError(StationErrorCode errorCode) {
                                session.setBindingState(BindingState.gcsError(errorCode));
                            }
                        });
                    }
                }
            }
        } else {
            // When not bound, a C2_DATA modem in REJECTED state becomes a GCS_ERROR with REJECTED.
            // Null modem entries are skipped in both branches.
            for (ModemInfo mi : payload.getSensors()) {
                if (mi != null && mi.linkType == ModemInfo.LinkType.C2_DATA
                        && mi.state == ModemInfo.ModemState.REJECTED) {
                    session.setBindingState(BindingState.gcsError(StationErrorCode.REJECTED));
                }
            }
        }
    }

    /**
     * Uses the default thread mode, so it runs on whichever thread posted the event. Only
     * StationInfo payloads are handled.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(GsMessage event) {
        if (event.payload instanceof GsMessage.StationInfo) {
            handleStationInfo((GsMessage.StationInfo)event.payload);
        }
    }
}
