// Stand-in for the host server's topology store (outside code, not in this repository): objects
// are held in memory by name, and each add, update and delete is written to the database through
// the relational class of the object's class, <package>.store.Relational<SimpleName> when there is
// one (initialised once per class), else the plain RelationalManagedObject (ManagedObject table).
// An object not in memory is read back from the database, as the class kept in its ManagedObject
// row (CLASSNAME), through that class's relational get statements and fillProperties, and is then
// held in memory. checkOut takes no lock here.
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class TopoAPI {
    private static final TopoAPI INSTANCE = new TopoAPI();
    private final Map<String, ManagedObject> objects = new LinkedHashMap<>();
    private final Map<Class<?>, RelationalManagedObject> relationals = new HashMap<>();
    /** Property names by the capitals that a column label spells them in. */
    private static final Map<String, String> PROPERTY_NAMES = new HashMap<>();

    static {
        for (String name : ("moID name type displayName probeID status id ipAddress timeDiff timeZone lastUpdateTime"
                + " dnsName readInterval writeInterval latitude longitude location").split(" ")) {
            PROPERTY_NAMES.put(name.toUpperCase(), name);
        }
    }

    public static TopoAPI getInstance() {
        return INSTANCE;
    }

    public synchronized ManagedObject getByName(String name) throws NmsStorageException, RemoteException, UserTransactionException {
        return find(name);
    }

    /** The named object when it is a network element, else null. */
    public synchronized TopoObject getNode(String name) {
        ManagedObject mo = find(name);
        return mo instanceof TopoObject ? (TopoObject) mo : null;
    }

    private ManagedObject find(String name) {
        ManagedObject mo = objects.get(name);
        return mo != null ? mo : load("NAME", name);
    }

    public synchronized ManagedObject getObjectByMoID(long moID) {
        for (ManagedObject mo : objects.values()) {
            if (mo.getMoID() != null && mo.getMoID() == moID) {
                return mo;
            }
        }
        return load("MOID", moID);
    }

    public ManagedObject checkOut(String name) throws NmsStorageException, RemoteException, UserTransactionException {
        return getByName(name);
    }

    public void unlock(ManagedObject mo) throws RemoteException {
    }

    /** An object without an MO id gets the next one. */
    public synchronized void addObject(ManagedObject mo) throws NmsStorageException {
        try {
            if (mo.getMoID() == null) {
                mo.setMoID(MODBUtil.getInstance().addMODetails(mo));
            }
        } catch (SQLException e) {
            throw new NmsStorageException("Could not give an MO id to " + mo.getName(), e);
        }
        execute(relational(mo).getStatementsForAdd(mo), mo);
        objects.put(mo.getName(), mo);
    }

    public synchronized void updateObject(ManagedObject mo) throws NmsStorageException {
        execute(relational(mo).getStatementsForUpdate(mo), mo);
        objects.put(mo.getName(), mo);
    }

    public void updateObject(ManagedObject mo, boolean notify, boolean lock) throws NmsStorageException {
        updateObject(mo);
    }

    public synchronized void deleteObject(ManagedObject mo) throws NmsStorageException {
        execute(relational(mo).getStatementsForDelete(mo), mo);
        objects.remove(mo.getName());
    }

    /**
     * The stored object whose ManagedObject row has value in column, read back and held in memory;
     * null when there is no such row. Each column goes to the properties under its label, or under
     * the property name that the label spells in capitals.
     */
    private ManagedObject load(String column, Object value) {
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("select NAME, CLASSNAME from ManagedObject where " + column + " = ?")) {
            ps.setObject(1, value);
            ManagedObject mo;
            String name;
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                name = rs.getString(1);
                mo = (ManagedObject) Class.forName(rs.getString(2)).getDeclaredConstructor().newInstance();
            }
            RelationalManagedObject rel = relational(mo);
            Vector statements = rel.getStatementsForGet(new String[] {name});
            Properties p = new Properties();
            try {
                for (Object o : statements) {
                    try (ResultSet rs = ((PreparedStatementWrapper) o).getPreparedStatement().executeQuery()) {
                        if (!rs.next()) {
                            continue;
                        }
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            String label = rs.getMetaData().getColumnLabel(c), columnValue = rs.getString(c);
                            if (columnValue != null) {
                                p.setProperty(PROPERTY_NAMES.getOrDefault(label, label), columnValue);
                            }
                        }
                    }
                }
            } finally {
                close(statements);
            }
            rel.fillProperties(mo, p);
            objects.put(name, mo);
            return mo;
        } catch (SQLException | ReflectiveOperationException | NmsStorageException e) {
            throw new IllegalStateException("Could not read back the object of " + column + " " + value, e);
        }
    }

    private RelationalManagedObject relational(ManagedObject mo) throws NmsStorageException {
        Class<?> c = mo.getClass();
        RelationalManagedObject rel = relationals.get(c);
        if (rel == null) {
            try {
                rel = (RelationalManagedObject) Class.forName(c.getPackageName() + ".store.Relational" + c.getSimpleName())
                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                rel = new RelationalManagedObject();
            } catch (ReflectiveOperationException e) {
                throw new NmsStorageException("Could not load the relational class of " + c.getName(), e);
            }
            rel.init(NmsUtil.relapi);
            relationals.put(c, rel);
        }
        return rel;
    }

    private static void execute(Vector statements, ManagedObject mo) throws NmsStorageException {
        try {
            for (Object o : statements) {
                ((PreparedStatementWrapper) o).getPreparedStatement().executeUpdate();
            }
        } catch (SQLException e) {
            throw new NmsStorageException("Could not write " + mo.getName(), e);
        } finally {
            close(statements);
        }
    }

    private static void close(Vector statements) {
        for (Object o : statements) {
            try {
                ((PreparedStatementWrapper) o).getPreparedStatement().close();
            } catch (SQLException ignored) {
            }
        }
    }
}
