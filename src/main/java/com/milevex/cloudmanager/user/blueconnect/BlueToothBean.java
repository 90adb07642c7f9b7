package com.milevex.cloudmanager.user.blueconnect;

/**
 * A badge in the device lists: its advertised name and its MAC address. Two beans are the same
 * device when their addresses match, so BleAdapter.addDevice skips a device it already lists.
 */
public class BlueToothBean {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlueToothBean)) return false;
        String other = ((BlueToothBean) o).address;
        return address == null ? other == null : address.equals(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
