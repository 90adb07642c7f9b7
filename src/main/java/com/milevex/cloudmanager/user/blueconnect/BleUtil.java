package com.milevex.cloudmanager.user.blueconnect;

/**
 * Callbacks of BleToothUtil.connect. They arrive on a Bluetooth binder thread, not the main thread.
 */
public interface BleUtil {
    interface CallBack {
        /**
         * @param state    the GATT status of the change (BluetoothGatt.GATT_SUCCESS = 0 when it went well)
         * @param newState BluetoothProfile.STATE_*; STATE_CONNECTED is reported once the badge's
         *                 notifications are on, so the link can take commands from then on
         */
        void StateChange(int state, int newState);

        /**
         * One text line the badge sent (without its line end), after BleToothUtil has applied it.
         */
        void ReadValue(String value);
    }
}
