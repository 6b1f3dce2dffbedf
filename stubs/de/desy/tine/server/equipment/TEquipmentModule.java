/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.server.equipment;

import java.util.LinkedHashMap;
import java.util.Map;

import de.desy.tine.dataUtils.TDataType;
import de.desy.tine.definitions.TAccess;
import de.desy.tine.server.devices.TDevice;
import de.desy.tine.server.devices.TDeviceList;
import de.desy.tine.server.properties.TPropertyDescription;
import de.desy.tine.server.properties.TPropertyHandler;

/** The devices and properties of a server, and the handlers that answer the properties. */
public class TEquipmentModule {

    static class Property {
        int id;
        short access;
        int size;
        TPropertyHandler handler;
    }

    private String localName = "EQPMOD";
    private String exportName = "";
    private final TDeviceList devices = new TDeviceList();
    private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
    private final TEquipmentModuleFactory factory = new TEquipmentModuleFactory(this);

    public TEquipmentModule() {
    }

    public TEquipmentModule(String localName) {
        this.localName = localName;
    }

    public void registerDevices(TDevice[] list) {
        for (TDevice d : list) devices.add(d);
    }

    public TDeviceList getDeviceList() {
        return devices;
    }

    public void registerProperty(String name, TDataType dout, TDataType din, short access, TPropertyDescription description, int id) {
        Property p = new Property();
        p.id = id;
        p.access = access;
        p.size = dout != null ? dout.getSizeInBytes() : 0;
        properties.put(name.toUpperCase(), p);
    }

    public void attachPropertyHandler(String name, TPropertyHandler handler) {
        properties.get(name.toUpperCase()).handler = handler;
    }

    public void setExportName(String name) {
        exportName = name;
    }

    public String getExportName() {
        return exportName;
    }

    public TEquipmentModuleFactory getTEqmFactory() {
        return factory;
    }

    /**
     * Answers a call of a link: 0 on success, 84 for an unknown property, 51 for an access the
     * property does not allow, or the handler's code.
     */
    public int call(String device, String property, TDataType dout, TDataType din, int access) {
        Property p = properties.get(property.toUpperCase());
        if (p == null || p.handler == null) return 84;
        if ((access & ~p.access) != 0) return 51;
        return p.handler.handle(device, dout, din, new TAccess(access));
    }

    public void dumpProperties() {
        for (Map.Entry<String, Property> e : properties.entrySet()) {
            System.out.println(localName + " property " + e.getValue().id + ": " + e.getKey() + " access " + e.getValue().access);
        }
    }

    public void dumpDevices() {
        for (TDevice d : devices) System.out.println(localName + " device: " + d.getName());
    }
}
