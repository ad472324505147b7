/*
 * Lists the BLE services by UUID string and links each one to its Characteristic constants.
 * toString yields the UUID, and getService matches against it to find a constant. getBlueToothMap
 * builds the service-to-characteristics map once under the class lock and returns that same map on
 * every later call.
 */
package com.galvitro.lib.ble.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public enum BleService {
    CAMERA_INFORMATION("9a5ed1c5-74cc-4c50-b5b6-66a48e7ccff1"),
    CAMERA_STATUS_COMMAND("8af982b1-f1ff-4d49-83f0-a56db4c431a7"),
    CAMERA_CONTROL_COMMAND("32886d39-ba23-425c-bcae-9c1db0066922"),
    SHOOTING_STATUS_COMMAND("9ad04fdf-e62b-43e4-8593-7631fcd29874"),
    SHOOTING_CONTROL_COMMAND("1d0f3602-8dfb-4340-9045-513040dad991"),
    GPS_CONTROL_COMMAND("84a0dd62-e8aa-4d0f-91db-819b6724c69e"),
    WLAN_CONTROL_COMMAND("f37f568f-9071-445d-a938-5441f2e82399"),
    BLUETOOTH_CONTROL_COMMAND("0f291746-0c80-4726-87a7-3c501fd3b4b6");

    private final String mBlueTooth;
    /**
     * Null until the first getBlueToothMap call, and written only inside the synchronized
     * initializer.
     */
    private static Map<BleService, List<Characteristic>> blueToothMap = null;

    private static synchronized void initBlueToothMap() {
        if (blueToothMap != null) {
            return;
        }
        // Runs on first use, after all constants exist. It groups Characteristic constants by getBleService, so
        // every service gets a list, possibly empty.
        Map<BleService, List<Characteristic>> map = new EnumMap<>(BleService.class);

        for(BleService bleService: BleService.values()) {
            List<Characteristic> characta_list =new ArrayList<>();
            for (Characteristic characta: Characteristic.values()){
                if(characta.getBleService().equals(bleService)){
                    characta_list.add(characta);
                }
            }
            map.put(bleService,characta_list);
        }
        blueToothMap = map;
    }


    BleService(String blueTooth) {
        this.mBlueTooth = blueTooth;
    }

    /**
     * Returns the shared map itself, so any change a caller makes to it is seen by all callers.
     */
    public static Map<BleService, List<Characteristic>> getBlueToothMap() {
        initBlueToothMap();
        return blueToothMap;
    }

    @Override
    public String toString() {
        return this.mBlueTooth;
    }

    /**
     * Exact, case-sensitive match against each UUID. An unknown, upper-case or null uuid returns
     * null.
     */
    public static BleService getService(String uuid) {
        for (BleService service : values()) {
            if (service.toString().equals(uuid)) {
                return service;
            }
        }
        return null;
    }
}
