/*
 * Runs the confirmation handshake as a state machine guarded by the ML monitor.
 * requestConfirmation stores the request and sends CONNECTION_INIT. processPacket passes each
 * setup reply to onSetupResponse, which checks it and sends the next request, and the device's
 * confirm packet ends the procedure as accepted, rejected or failed. setState is the only writer
 * of the state: it restamps the step time, stops the timeout poller once the state is no longer
 * busy, and posts the change to the listeners. The poller fails a busy procedure that waits too
 * long, and a lost connection fails it too.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.RunPoller;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.ConfirmConnection;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.prinonor.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.prinonor.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.prinonor.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.prinonor.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.prinonor.connector.packets.wccp.WCCPR_Packet;
import com.prinonor.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.prinonor.connector.packets.wccp.WCCP_PingPacket;
import com.prinonor.connector.util.Features;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connection control point: the device confirms this app as its user. The setup sends, each
 * after the reply to the one before, CONNECTION_INIT (the role, which gives the connection id),
 * the app name, the app UUID, the device name and CONNECTION_CONFIRM; the device then asks its
 * user and reports the answer. Pings from the device are answered.
 */
public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {

    private static final Logger L = new Logger("WCCP_Helper");
    /**
     * SETUP_TIMEOUT_MS bounds the wait for each setup reply, and USER_TIMEOUT_MS bounds the wait
     * for the user's answer on the device.
     */
    private static final long SETUP_TIMEOUT_MS = 10000;
    private static final long USER_TIMEOUT_MS = 60000;

    /**
     * Copy-on-write set: listeners may be added or removed while a posted callback iterates, and a
     * listener added twice is called once.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Every MustLock field is read and written only inside synchronized (ML), directly or through
     * methods called from there.
     */
    private final MustLock ML = new MustLock();

    private final RunPoller mTimeoutPoller = RunPoller.main(1000, "WCCP_Helper", new Runnable() {
        @Override
        public void run() {
            synchronized (ML) {
                // Example: in WAITING_USER_CONFIRMATION with stepTimeMs 5000, the first poll after
                // 65000 ms fails with TIMEOUT; in any other busy state the limit would be 15000
                // ms.
                final long timeoutMs = ML.state == State.WAITING_USER_CONFIRMATION ? USER_TIMEOUT_MS : SETUP_TIMEOUT_MS;
                if (ML.state.isBusy() && TimePeriod.upTimeHasElapsed(ML.stepTimeMs, timeoutMs)) {
                    setState(State.FAILED, Error.TIMEOUT);
                }
            }
        }
    });

    private static class MustLock {
        State state = State.READY;
        Error lastError;
        Role role;
        String appName;
        UUID appUuid;
        String deviceName;
        /**
         * Holds -1 until the INIT reply supplies the id; it is reset on every new request, so an
         * old id is not reused.
         */
        int connectionId = -1;
        /**
         * Uptime of the last state change or of the last setup request queued; the poller measures
         * its timeout from here.
         */
        long stepTimeMs;
    }

    public WCCP_Helper(ControlPointHelper.Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public Error getLastError() {
        synchronized (ML) {
            return ML.lastError;
        }
    }

    @Override
    public String getAppName() {
        synchronized (ML) {
            return ML.appName;
        }
    }

    @Override
    public UUID getAppUuid() {
        synchronized (ML) {
            return ML.appUuid;
        }
    }

    @Override
    public State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    @Override
    public String getDeviceName() {
        synchronized (ML) {
            return ML.deviceName;
        }
    }

    @Override
    public Role getRole() {
        synchronized (ML) {
            return ML.role;
        }
    }

    /**
     * Starts the setup. Returns false while a setup is running, when the request cannot be
     * queued, and for the ADMIN role unless ADMIN_CONFIRMED_CONNECTION is enabled.
     */
    @Override
    public boolean requestConfirmation(Role role, String appName, UUID appUuid, String deviceName) {
        L.i("requestConfirmation", role, appName, appUuid, deviceName);
        // Checked before taking ML, so a refused ADMIN request leaves the stored values unchanged.
        if (role == Role.ADMIN && !Features.isEnabled(Features.Type.ADMIN_CONFIRMED_CONNECTION)) {
            L.e("requestConfirmation ADMIN role not enabled");
            return false;
        }
        synchronized (ML) {
            // A request is refused while the current state is busy.
            if (ML.state.isBusy()) {
                L.e("requestConfirmation busy", ML.state);
                return false;
            }
            // The values are stored even when the send below fails, so requestReconfirmation can
            // retry them.
            ML.role = role;
            ML.appName = appName;
            ML.appUuid = appUuid;
            ML.deviceName = deviceName;
            ML.connectionId = -1;
            if (!send(WCCPR_ConnectionInitPacket.encodeRequest(role), Packet.Type.WCCPR_ConnectionInitPacket)) {
                return false;
            }
            // The state changes only after INIT was queued, and setState also stamps the start of
            // the setup wait.
            setState(State.WAITING_SETUP, null);
        }
        mTimeoutPoller.start();
        return true;
    }

    /**
     * Runs the setup again with the values of the last request.
     */
    @Override
    public boolean requestReconfirmation() {
        final Role role;
        final String appName, deviceName;
        final UUID appUuid;
        synchronized (ML) {
            role = ML.role;
            appName = ML.appName;
            appUuid = ML.appUuid;
            deviceName = ML.deviceName;
        }
        // role stays null until requestConfirmation has stored a request.
        if (role == null) {
            L.e("requestReconfirmation no earlier request");
            return false;
        }
        // Called after ML is released; requestConfirmation takes it again and runs its own busy
        // check.
        return requestConfirmation(role, appName, appUuid, deviceName);
    }

    @Override
    public void processPacket(Packet packet) {
        // Pings are answered in every state, without taking ML.
        if (packet instanceof WCCP_PingPacket) {
            executeWriteCommand(WCCP_PingPacket.encodePingRsp(), Packet.Type.WCCP_PingPacket);
            return;
        }
        synchronized (ML) {
            // Setup replies that arrive in any other state are dropped, and so are confirm packets
            // that arrive outside WAITING_USER_CONFIRMATION.
            if (packet instanceof WCCPR_Packet && ML.state == State.WAITING_SETUP) {
                onSetupResponse((WCCPR_Packet) packet);
            } else if (packet instanceof WCCP_ConnectionConfirmPacket && ML.state == State.WAITING_USER_CONFIRMATION) {
                final WCCP_ConnectionConfirmPacket confirm = (WCCP_ConnectionConfirmPacket) packet;
                // The confirm must carry the id from the INIT reply.
                if (confirm.getConnectionId() != ML.connectionId) {
                    setState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                } else if (confirm.getResult() == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                    setState(State.ACCEPTED, null);
                    // Only a SUCCESS result fires onUserAccept; APP_CONNECTED reaches ACCEPTED
                    // without it.
                    notifyUserAccept();
                } else if (confirm.getResult() == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
                    setState(State.ACCEPTED, null);
                } else if (confirm.getResult() == WCCP_ConnectionConfirmPacket.Result.USER_REJECT) {
                    setState(State.REJECTED, null);
                } else {
                    setState(State.FAILED, Error.DEVICE_ERROR);
                }
            } else if (packet.isType(Packet.Type.WCCP_ShutdownPacket)) {
                // A shutdown notice is only logged, and the state is left as it is.
                L.i("processPacket device shutting down");
            }
        }
    }

    /**
     * Called holding ML, and only in WAITING_SETUP.
     */
    private void onSetupResponse(WCCPR_Packet rsp) {
        // A failing response code from any step ends the setup with DEVICE_ERROR.
        if (!rsp.getRspCode().success()) {
            setState(State.FAILED, Error.DEVICE_ERROR);
            return;
        }
        // The INIT reply assigns the connection id, and every later reply must repeat it. Example:
        // INIT gives 7, so an app-name reply carrying 8 fails with CONNECTION_ID_MISMATCH.
        if (rsp instanceof WCCPR_ConnectionInitPacket) {
            ML.connectionId = rsp.getConnectionId();
        } else if (rsp.getConnectionId() != ML.connectionId) {
            setState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
            return;
        }
        final boolean sent;
        // Each reply type selects the next request: after INIT comes app name, then app UUID,
        // device name and CONNECTION_CONFIRM.
        if (rsp instanceof WCCPR_ConnectionInitPacket) {
            sent = send(WCCPR_ConnectionAppNamePacket.encodeRequest(ML.connectionId, ML.appName), Packet.Type.WCCPR_ConnectionAppNamePacket);
        } else if (rsp instanceof WCCPR_ConnectionAppNamePacket) {
            sent = send(WCCPR_ConnectionAppUuidPacket.encodeRequest(ML.connectionId, ML.appUuid), Packet.Type.WCCPR_ConnectionAppUuidPacket);
        } else if (rsp instanceof WCCPR_ConnectionAppUuidPacket) {
            sent = send(WCCPR_ConnectionDeviceNamePacket.encodeRequest(ML.connectionId, ML.deviceName), Packet.Type.WCCPR_ConnectionDeviceNamePacket);
        } else if (rsp instanceof WCCPR_ConnectionDeviceNamePacket) {
            sent = send(WCCPR_ConnectionConfirmPacket.encodeRequest(ML.connectionId), Packet.Type.WCCPR_ConnectionConfirmPacket);
        } else {
            // CONNECTION_CONFIRM answered: the device now asks its user.
            setState(State.WAITING_USER_CONFIRMATION, null);
            return;
        }
        // A queued step restarts the setup timer without a state change, and a step that cannot be
        // queued fails the setup.
        if (sent) {
            ML.stepTimeMs = TimePeriod.upTimeMs();
        } else {
            setState(State.FAILED, Error.DEVICE_ERROR);
        }
    }

    private boolean send(byte[] request, Packet.Type packetType) {
        return executeWriteCommand(request, packetType).success();
    }

    /**
     * Called holding ML.
     */
    private void setState(final State state, final Error error) {
        L.i("setState", ML.state, ">>", state, error);
        ML.state = state;
        ML.stepTimeMs = TimePeriod.upTimeMs();
        // lastError keeps the latest error. A change with no error leaves it in place, so after a
        // later success getLastError still reports the older failure.
        if (error != null) {
            ML.lastError = error;
        }
        // Leaving the busy states stops the poller, so no TIMEOUT can follow a finished procedure.
        if (!state.isBusy()) {
            mTimeoutPoller.stop();
        }
        // The listener loop is handed to mCallbackHandler instead of being run here while ML is
        // held, with state and error captured for it.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onConfirmationProcedureStateChange(state, error);
                }
            }
        });
    }

    private void notifyUserAccept() {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onUserAccept();
                }
            }
        });
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Registers the ConfirmConnection capability each time the device connects.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    /**
     * A setup cannot survive the loss of the connection.
     */
    @Override
    protected void onDeviceNotConnected() {
        synchronized (ML) {
            // isConnected is checked again, so a call made while the link is up does not fail the
            // procedure.
            if (ML.state.isBusy() && !isConnected()) {
                setState(State.FAILED, Error.DEVICE_ERROR);
            }
        }
    }

    @Override
    protected void clearListeners() {
        // A callback that is already iterating keeps its own snapshot, so it may still reach the
        // removed listeners.
        mListeners.clear();
    }
}
