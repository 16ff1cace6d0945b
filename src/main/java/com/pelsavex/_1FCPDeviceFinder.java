package com.pelsavex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class _1FCPDeviceFinder {
    private Hashtable<String, Hashtable<String, Object>> devicesListTable;
    /**
     * ports, bufs, udp_socks, dp_receives and addrs are parallel arrays with one index per
     * resolved local address; for skipped addresses, the port stays 0 and the socket and packet
     * stay null.
     */
    private int [] ports;
    byte[][] bufs;
    private DatagramSocket[] udp_socks;
    private DatagramPacket[] dp_receives;
    private InetAddress[] addrs;
    /**
     * Volatile so that each receive thread sees the write made by stop on another thread.
     */
    private volatile boolean done = false;
    private String hostName;
    private int tmp_i;
    private JSONObject objson;
    private Lock devicesListLock = new ReentrantLock();
    private Random ranEngine = new Random();

    /**
     * Destination ports for the discovery broadcast; each bound socket sends one packet to every
     * port listed.
     */
    private static final int [] HEAR_ME_PORTS = new int[]{
            46953
    };
    /**
     * Capacity of each per-address receive buffer; receive cuts a longer datagram to this length.
     */
    private static final int RECEIVE_BUFF_SIZE  = 4096;

    /**
     * Runs runLoop on a separate thread for the address index it is given.
     */
    private class RunLoopThreadHandler implements Runnable {
        private int id = 0;

        public RunLoopThreadHandler(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            runLoop(id);
        }
    }

    /**
     * Throws if the host name cannot be resolved. A socket that fails to bind only leaves its slot
     * null.
     */
    public _1FCPDeviceFinder() throws SocketException, UnknownHostException {
        hostName = getLocalHostName();
        addrs = InetAddress.getAllByName(hostName);
        udp_socks = new DatagramSocket[addrs.length];
        dp_receives = new DatagramPacket[addrs.length];
        ports = new int[addrs.length];
        bufs = new byte[addrs.length][RECEIVE_BUFF_SIZE];
        devicesListTable = new Hashtable<>();

        // advance the random generator before picking listening ports
        for (int i = 0; i < 100; i++)
            ranEngine.nextInt(i + 41000);

        for (int i = 0; i < addrs.length; i++) {
            udp_socks[i] = null;
            if (addrs[i] instanceof Inet6Address || addrs[i].getHostAddress().equals("127.0.0.1")) {
                continue;
            }
            // nextInt(19001) returns 0..19000, so the port lies in 41000..60000; a draw of 7345
            // gives 48345.
            ports[i] = 41000 + ranEngine.nextInt(19001);
            try {
                dp_receives[i] = new DatagramPacket(bufs[i], RECEIVE_BUFF_SIZE);
                // Binds to this one local address. If the bind fails, the catch leaves the slot
                // null, but the thread below still starts.
                udp_socks[i] = new DatagramSocket(ports[i], addrs[i]);

            } catch (Exception e) {
                udp_socks[i] = null;
            }
            new Thread(new RunLoopThreadHandler(i)).start();
        }
    }

    /**
     * Rows are built in the order devname, deviceid, ip, port, tsversion. The dialog's column
     * headers rely on this order. If sortColumn is outside 0..4, the sort throws, the exception is
     * caught, and an empty array is returned.
     */
    public Object[][] getDevicesTableSort(int sortColumn) {
        Object[][] objs = new Object[0][];
        // Held while enumerating, so a receive thread cannot add a device while the rows are being
        // copied.
        devicesListLock.lock();
        try {
            Enumeration<Hashtable<String, Object>> elements = devicesListTable.elements();
            Vector<Object[]> objects = new Vector<>();

            while (elements.hasMoreElements()) {
                Hashtable<String, Object> dev = elements.nextElement();
                Object[] devo = new Object[5];

                devo[0] = dev.get("devname");
                devo[1] = dev.get("deviceid");
                devo[2] = dev.get("ip");
                devo[3] = dev.get("port");
                devo[4] = dev.get("tsversion");

                objects.add(devo);
            }

            Collections.sort(objects, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] o1, Object[] o2) {
                    String s1 = String.valueOf(o1[sortColumn]);
                    String s2 = String.valueOf(o2[sortColumn]);

                    if (sortColumn == 2) {
                        return Long.valueOf(_1FCPUtils.ipToLong(s1)).compareTo(_1FCPUtils.ipToLong(s2));
                    }
                    // The other columns compare as text, including the Integer port, so port 9
                    // sorts after 46952.
                    return s1.compareTo(s2);
                }
            });

            objs = new Object[objects.size()][];
            for(int i = 0; i < objects.size(); i++)
                objs[i] = objects.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        devicesListLock.unlock();
        return objs;
    }

    /**
     * Returns the name of the local host, or an empty string if the lookup throws.
     */
    public String getLocalHostName() {
        String hostName;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostName = addr.getHostName();
        } catch (Exception ex) {
            hostName = "";
        }
        return hostName;
    }

    /**
     * Returns the textual form of each address the host name resolves to. Returns null if the name
     * is empty, resolves to nothing or the lookup throws.
     */
    public String [] getAllLocalHostIP () {
        String[] ret = null;
        try {
            String hostName = getLocalHostName();
            if(hostName.length() > 0) {
                InetAddress[] addrs = InetAddress.getAllByName(hostName);
                if(addrs.length > 0) {
                    ret = new String[addrs.length];
                    for(int i = 0; i < addrs.length; i++)
                        ret[i] = addrs[i].getHostAddress();
                }
            }
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * runLoop checks the flag between receives; closing the sockets ends a receive that is
     * blocked.
     */
    public void stop() {
        done = true;
        for (DatagramSocket s : udp_socks) {
            if (s != null) s.close();
        }
    }

    // broadcasts this host's address and listening port so devices can answer; the target is the
    // [Devices] broadcastAddress setting
    public void canEveryOneHearMe() {
        // Uses the same skip rules as the constructor, plus any slot whose bind failed.
        for (int i = 0; i < udp_socks.length; i++) {
            if (udp_socks[i] == null || addrs[i] instanceof Inet6Address || addrs[i].getHostAddress().equals("127.0.0.1")) {
                continue;
            }
            String s = "{\"ip\":\"" + addrs[i].getHostAddress() + "\",\"port\":" + ports[i] + "}";
            try {
                for (int port:HEAR_ME_PORTS) {
                    // s.length() counts chars, which matches the byte count for this payload of
                    // ASCII digits, dots and punctuation. The broadcast address is resolved again
                    // on every send.
                    udp_socks[i].send(new DatagramPacket(s.getBytes(), s.length(), InetAddress.getByName(
                            _1FCPUtils.configOptString("Devices", "broadcastAddress", "255.255.255.255")), port));
                }
            } catch (IOException e) {
                // A send failure skips the remaining ports for this address only; the other
                // addresses are still tried.
                e.printStackTrace();
                System.out.println(addrs[i].toString());
            }
        }
    }

    /**
     * Blocks in receive until a datagram arrives or stop closes the socket; a closed socket
     * throws, and the loop then ends because done is set.
     */
    private void runLoop(int id) {
        while (!done) {
            try {
                if (udp_socks[id] == null || addrs[id] instanceof Inet6Address || addrs[id].getHostAddress().equals("127.0.0.1")) {
                    continue;
                }
                udp_socks[id].receive(dp_receives[id]);
                // Decodes only the bytes received in this datagram, as UTF-8.
                String json_string = new String(dp_receives[id].getData(), 0, dp_receives[id].getLength(), "UTF-8");
                JSONObject jsobj = new JSONObject(json_string);

                devicesListLock.lock();
                try {
                    String ip = (String) jsobj.get("ip");
                    Integer port = jsobj.getInt("port");
                    // The key is read first. A reply for an ip + port already known is ignored, so
                    // the first record for a device is kept and later name or version changes are
                    // not stored.
                    Hashtable<String, Object> hs = devicesListTable.get((ip + port));
                    if (hs == null) {
                        // A missing field throws JSONException here, before the put, so an
                        // incomplete reply is not stored; the finally still releases the lock.
                        String devname = (String) jsobj.get("devname");
                        String deviceid = (String) jsobj.get("deviceid");
                        String tsversion = (String) jsobj.get("tsversion");

                        hs = new Hashtable<>();
                        hs.put("devname", devname);
                        hs.put("deviceid", deviceid);
                        hs.put("ip", ip);
                        hs.put("port", port);
                        hs.put("tsversion", tsversion);

                        devicesListTable.put((ip + port), hs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    devicesListLock.unlock();
                }
            } catch (IOException | JSONException e) {
                // A packet that is not JSON is dropped like a failed receive.
                System.out.println(e.getMessage());
            }
        }
    }
}
