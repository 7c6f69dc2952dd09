// Stand-in for the host server's topology store (outside code, not in this repository): objects
// are held in memory by name, and each add, update and delete is written to the database through
// the relational class of the object's class, <package>.store.Relational<SimpleName> when there is
// one (initialised once per class), else the plain RelationalManagedObject (ManagedObject table).
// Objects are not read back from the database. checkOut takes no lock here.
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class TopoAPI {
    private static final TopoAPI INSTANCE = new TopoAPI();
    private final Map<String, ManagedObject> objects = new LinkedHashMap<>();
    private final Map<Class<?>, RelationalManagedObject> relationals = new HashMap<>();

    public static TopoAPI getInstance() {
        return INSTANCE;
    }

    public synchronized ManagedObject getByName(String name) throws NmsStorageException, RemoteException, UserTransactionException {
        return objects.get(name);
    }

    /** The named object when it is a network element, else null. */
    public synchronized TopoObject getNode(String name) {
        ManagedObject mo = objects.get(name);
        return mo instanceof TopoObject ? (TopoObject) mo : null;
    }

    public synchronized ManagedObject getObjectByMoID(long moID) {
        for (ManagedObject mo : objects.values()) {
            if (mo.getMoID() != null && mo.getMoID() == moID) {
                return mo;
            }
        }
        return null;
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
            for (Object o : statements) {
                try {
                    ((PreparedStatementWrapper) o).getPreparedStatement().close();
                } catch (SQLException ignored) {
                }
            }
        }
    }
}
