/*
 * Dialog that lists discovered devices and connects to one by IP and port. On open it triggers a
 * discovery broadcast and then, on a worker thread after a short pause, loads the finder's rows
 * sorted by IP into the table; Refresh repeats this. Selecting a row copies its IP and port into
 * the entry fields. Connect requests GET /deviceid on a background thread; on success it records
 * the device id, address, port, expiry and token and hides the dialog. The connecting flag stops
 * the window from closing while a refresh or connect is running, and the background threads pass
 * UI updates back through EventQueue.invokeLater.
 */
package com.pelsavex;

import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class _1FCPDevicesWnd extends JDialog {
    private JPanel mp;
    private JTable devicesTable;
    private _1FCPDeviceFinder deviceFinder;
    private Font monoFont = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
    private JPortField portField;
    private JIPAddressField ipAddressField;
    private JButton connectButton;
    private JButton refreshButton;
    /**
     * Becomes "0" after a successful connect and null after a failed one; it is null before any
     * attempt.
     */
    private String tokenString = null;
    /**
     * Expiry in epoch seconds, set only when a connect succeeds.
     */
    private int expireTime = 0;
    /**
     * True while a refresh or a connect is running; the close handler ignores close requests while
     * it is set.
     */
    private boolean connecting = false;
    /**
     * The connectedDevice fields are mostly written by the connect worker thread and read by
     * callers through the getters.
     */
    private String connectedDeviceId;
    private String connectedDeviceToken;
    private String connectedDeviceIP;
    /**
     * The IP last chosen from the constructor argument, a row selection or Connect. While it is
     * null, the first refresh that finds devices fills it from the first row.
     */
    private String selectedIP;
    private int connectedDevicePort;
    /**
     * Set to true on the first 200 reply; this class never clears it.
     */
    private boolean connected;

    private static final int MAIN_WIDTH = 550;

    /**
     * Header order must match the row order built by getDevicesTableSort. Entries 2 and 3 are also
     * used to find the IP and port columns by their header text.
     */
    private static final String[] COL_NAMES = new String[] {
        _1FCPUtils._LANG("DeviceName"),
        _1FCPUtils._LANG("DeviceID"),
        _1FCPUtils._LANG("IP"),
        _1FCPUtils._LANG("Port"),
        _1FCPUtils._LANG("XXTouchVersion"),
    };

    public String getConnectedDeviceId() {
        return connectedDeviceId;
    }

    public String getConnectedDeviceToken() {
        return connectedDeviceToken;
    }

    public String getConnectedDeviceIP() {
        return connectedDeviceIP;
    }

    public int getConnectedDevicePort() {
        return connectedDevicePort;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getToken() {
        return tokenString;
    }

    public int getExpireTime() {
        return expireTime;
    }

    /**
     * Only the pause runs off the event thread; reading the finder and replacing the table model
     * both run on the event thread.
     */
    class TableRefreshThreadHandler implements Runnable {
        private JTable jtb;
        private String [] cn;

        public TableRefreshThreadHandler(JTable tb) {
            jtb = tb;
            cn = COL_NAMES;
        }

        @Override
        public void run() {
            // give devices a moment to answer the broadcast
            try {
                Thread.sleep(200);
            } catch (InterruptedException ee) {
                ee.printStackTrace();
            }
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Sorted by column 2, the IP.
                    Object[][] objects = deviceFinder.getDevicesTableSort(2);

                    // Only the first refresh that returns rows picks a default IP, so a selection
                    // made later is not overwritten.
                    if (selectedIP == null && objects.length > 0) {
                        selectedIP = (String)objects[0][2];
                        ipAddressField.setText(selectedIP);
                    }
                    jtb.setModel(new DefaultTableModel(objects, TableRefreshThreadHandler.this.cn) {
                        public boolean isCellEditable(int row, int column) {
                            return false;
                        }
                    });

                    refreshButton.setText(_1FCPUtils._LANG("Refresh"));
                    refreshButton.setEnabled(true);
                    // Ends the close lock that was set by Refresh, unless a connect still holds it.
                    connecting = !connectButton.isEnabled();
                }
            });
        }
    }

    /**
     * Called once from the constructor. It builds the layout, wires the listeners, sends the first
     * broadcast and starts the first refresh.
     */
    private void init(_1FCPDeviceFinder df, String ip, int port) {
        if(XXTColorPickerMainWnd.isSupportMetalLookFeel()) {
            getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
            setUndecorated(true);
        }
        mp = new JPanel(new BorderLayout());
        deviceFinder = df;
        // Closing goes through the listener below, so a running refresh or connect can veto it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if(!connecting)
                    setVisible(false);
            }
        });

        // The broadcast goes out before the table is built, so replies can arrive during setup;
        // the refresh started at the end of init reads them.
        deviceFinder.canEveryOneHearMe();

        JScrollPane jsp = new JScrollPane();
        JTable jtb = new JTable();
        final JTable table = jtb;
        jtb.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = -1;
                try {
                    // Skips intermediate events, so the fields update once for each final
                    // selection.
                    if(!e.getValueIsAdjusting()) {
                        selectedRow = table.getSelectedRow();
                        try {
                            int ipColIndex = 0;
                            int portColIndex = 0;
                            if (selectedRow != -1) {
                                // Columns are found by header text; if a header is not found, its
                                // index stays 0.
                                for (int i = 0; i < table.getColumnCount(); i++) {
                                    if (table.getColumnName(i).equals(COL_NAMES[2]))
                                        ipColIndex = i;
                                    if (table.getColumnName(i).equals(COL_NAMES[3]))
                                        portColIndex = i;
                                }

                                selectedIP = (String) table.getValueAt(selectedRow, ipColIndex);
                                ipAddressField.setText(selectedIP);
                                // The port cell holds an Integer; appending it to "" turns it into
                                // field text.
                                portField.setText(table.getValueAt(selectedRow, portColIndex) + "");
                            }
                        } catch (ArrayIndexOutOfBoundsException ee) {
                            ee.printStackTrace();
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
        // Re-sorts by the clicked column in ascending order each time. columnAtPoint returns -1
        // outside any column, and with two or more rows the sort then fails and the table becomes
        // empty.
        jtb.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int tableColumn = devicesTable.columnAtPoint(e.getPoint());
                Object[][] objects = deviceFinder.getDevicesTableSort(tableColumn);
                devicesTable.setModel(new DefaultTableModel(
                        objects,
                        COL_NAMES
                ) {
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                });
            }
        });
        // Reordering is disabled so view columns keep the COL_NAMES order, which the model index
        // sent to getDevicesTableSort assumes.
        jtb.getTableHeader().setReorderingAllowed(false);
        jtb.setFont(monoFont);
        jsp.add(jtb);
        jsp.setViewportView(jtb);
        jsp.setPreferredSize(JBDimension.create(new Dimension(MAIN_WIDTH - 8, 100)));
        mp.add(jsp, BorderLayout.CENTER);

        jtb.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jtb.setRowHeight(JBUI.scale(22));
        devicesTable = jtb;

        GridBagLayout gbl = new GridBagLayout();
        JPanel p = new JPanel(gbl);

        JLabel jlb = new JLabel(_1FCPUtils._LANG("ConnectTo") + ": ");
        jlb.setPreferredSize(JBDimension.create(new Dimension(100, 25)));
        p.add(jlb);
        // Refresh spans both rows in column 0. The label, IP field and port field sit in row 0,
        // and Connect spans columns 1..5 in row 1.
        gbl.setConstraints(jlb, new GridBagConstraints(1,0,1,1,
                0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        JIPAddressField jipf = new JIPAddressField();
        // With no IP given, the field shows a default but selectedIP stays null, so the first
        // refresh may replace it with a discovered device.
        if(ip != null) {
            jipf.setText(ip);
            selectedIP = ip;
        }
        else
            jipf.setText("192.168.1.100");
        p.add(jipf);
        gbl.setConstraints(jipf, new GridBagConstraints(2,0,2,1,
                0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        ipAddressField = jipf;

        JPortField jtf = new JPortField();
        // A port of 0 means no port was given, and the field shows 46952.
        if(port != 0)
            jtf.setText(port + "");
        else
            jtf.setText("46952");
        jtf.setPreferredSize(JBDimension.create(new Dimension(60, 29)));
        p.add(jtf);
        gbl.setConstraints(jtf, new GridBagConstraints(5,0,1,1,
                0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        portField = jtf;

        JButton jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("Connect")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The close lock is set and the button disabled before the worker starts, so a
                // second click cannot start a parallel connect.
                connecting = true;
                connectButton.setText(_1FCPUtils._LANG("ConnectingToTheDevice"));
                connectButton.setEnabled(false);
                // Field text is read here on the event thread; the worker uses connectedDeviceIP
                // and portText.
                selectedIP = ipAddressField.getText();
                connectedDeviceIP = selectedIP;
                final String portText = portField.getText();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String did = null;
                        try {
                            // An empty port fails here like an unreachable device.
                            connectedDevicePort = Integer.parseInt(portText);
                            final HttpURLConnection httpConn = (HttpURLConnection) new URL(String.format("http://%s:%d/deviceid", connectedDeviceIP, connectedDevicePort)).openConnection();

                            // Connect and read each time out after 2000 ms; a timeout lands in the
                            // catch below.
                            httpConn.setConnectTimeout(2000);
                            httpConn.setReadTimeout(2000);
                            httpConn.setRequestMethod("GET");
                            httpConn.setDoInput(true);

                            // Any other status throws, which sends it down the same failure path
                            // as a timeout.
                            if (HttpURLConnection.HTTP_OK == httpConn.getResponseCode()) {
                                final StringBuilder sb = new StringBuilder();
                                String readLine;
                                try (BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"))) {
                                    while ((readLine = responseReader.readLine()) != null) {
                                        sb.append(readLine).append("\n");
                                    }
                                }
                                // The body is joined line by line with newlines and then trimmed,
                                // so the trailing newline is not part of the id.
                                did = sb.toString();
                                did = did.trim();
                                connectedDeviceId = did;
                                connected = true;

                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Queued before the finally block's reset, so the button
                                        // shows the id only briefly before it reads Connect again.
                                        connectButton.setText(connectedDeviceId);
                                    }
                                });
                            } else {
                                throw new IOException("HTTP " + httpConn.getResponseCode());
                            }

                            // Reached only after a 200 reply. The expiry is in epoch seconds, for
                            // example 1000 + 99999 = 100999.
                            expireTime = (int) (System.currentTimeMillis() / 1000) + 99999;
                            // getToken returns "0" only after a successful reply, and null
                            // otherwise.
                            tokenString = "0";

                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    setVisible(false);
                                }
                            });
                        } catch (Exception ee) {
                            // Any failure clears the token and reports the address currently in
                            // the field; connected keeps its earlier value.
                            tokenString = null;
                            XXTColorPickerMainWnd.dialogErrLater(_1FCPUtils._LANG("UnableToConnectToDevice") + " [" + ipAddressField.getText() + "].");
                        } finally {
                            // Runs after success or failure. It re-enables Connect and keeps the
                            // close lock only while a refresh is pending, which a disabled Refresh
                            // button shows.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    connectButton.setText(_1FCPUtils._LANG("Connect"));
                                    connectButton.setEnabled(true);
                                    connecting = !refreshButton.isEnabled();
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        connectButton = jbt;
        jbt.setPreferredSize(JBDimension.create(new Dimension(295, 30)));
        gbl.setConstraints(jbt, new GridBagConstraints(1,1,5,1,
                0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,0,0,0),0,0));
        p.add(jbt);

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("Refresh")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disabling Refresh and setting connecting blocks closing until
                // TableRefreshThreadHandler re-enables the button.
                refreshButton.setText("...");
                refreshButton.setEnabled(false);
                connecting = true;
                try {
                    deviceFinder.canEveryOneHearMe();
                } catch (NullPointerException ee) {
                    ee.printStackTrace();
                }

                // The worker waits 200 ms for replies to the new broadcast, then reloads the
                // table.
                Thread t = new Thread(new TableRefreshThreadHandler(devicesTable));
                t.start();
            }
        });
        refreshButton = jbt;
        jbt.setPreferredSize(JBDimension.create(new Dimension(100, 60)));
        gbl.setConstraints(jbt, new GridBagConstraints(0,0,1,2,
                0,0, GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,10),0,0));
        p.add(jbt);

        JPanel pp = new JPanel();
        pp.add(p);
        mp.add(pp, BorderLayout.SOUTH);

        setSize(JBDimension.create(new Dimension(MAIN_WIDTH, 250)));
        add(mp);
        setContentPane(mp);
        // Sets the process-wide default HTTPS socket factory; the connect request itself uses
        // plain HTTP.
        trustAll();
        getRootPane().setDefaultButton(connectButton);

        // Initial load of the table, after the dialog and its fields exist.
        Thread t = new Thread(new TableRefreshThreadHandler(devicesTable));
        t.start();
    }

    /**
     * Loads the window icon and then builds the dialog; an icon that cannot be read is logged and
     * skipped.
     */
    public _1FCPDevicesWnd(_1FCPDeviceFinder df, String ip, int port) {
        try {
            Image image = ImageIO.read(getClass().getResource("/com/pelsavex/A32.png"));
            setIconImage(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        init(df, ip, port);
    }

    /**
     * Passing null key and trust managers makes SSLContext use the default ones; the resulting
     * factory becomes the default for every later HttpsURLConnection in the process.
     */
    public static void trustAll() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captured when the class loads, so DO_NOT_VERIFY delegates to whichever verifier was the
     * default at that moment.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Hands every check to the captured default verifier, so it gives the same answers as that
     * verifier.
     */
    public static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };
}
