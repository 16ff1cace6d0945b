package com.pelsavex;
import com.formdev.flatlaf.util.SystemInfo;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class XXTColorPickerMainWnd extends JFrame {
    private JLabel imageStatusRightTips = new JLabel();
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif", Font.PLAIN, 13));

    /**
     * Used as the parent of progress monitors and dialogs.
     */
    XXTColorPickerMainWnd mainWnd;

    private JButton deviceListButton;
    private JButton captureButton;

    /**
     * Sent as the Auth header by TSRunCmd.
     */
    private String tsToken = null;
    private JLabel connectedDeviceLabel;
    /**
     * Host and port used to build every device URL.
     */
    private String connectedDeviceIP = null;
    private int connectedDevicePort = 0;

    private String shotSavePath;
    private String certPath;
    private boolean shotNeedSave;
    private int shotOrien;
    /**
     * Scale 1.0 means 100% in the status text.
     */
    private double defaultImageScale = 1.0;

    /**
     * A null icon gives a text-only button.
     */
    private static Icon ICON_SETTINGS = null;
    private static Icon ICON_DEVICE = null;
    private static Icon ICON_SCREENSHOT = null;

    private static boolean isMac = false;

    /**
     * Posts the script to the device's check_syntax endpoint. Left is true only for HTTP 200 with
     * JSON "code" 0. A failed TSCheckAuth gives false with an empty message, which tells it apart
     * from the other failures that carry a localized text.
     */
    private Pair<Boolean, String> XXTSyntaxCheck(String script) {
        if (TSCheckAuth()) {
            HttpURLConnection httpConn = null;
            try {
                // Content-Length counts UTF-8 bytes, not characters. A three-character Chinese
                // script is nine bytes.
                byte[] contents = script.getBytes("UTF-8");
                httpConn = (HttpURLConnection) (new URL(String.format("http://%s:%d/check_syntax", this.connectedDeviceIP, this.connectedDevicePort)).openConnection());
                httpConn.setConnectTimeout(2000);
                httpConn.setReadTimeout(2000);
                httpConn.setUseCaches(false);
                httpConn.setRequestProperty("Content-Length", String.format("%d", contents.length));
                httpConn.setRequestMethod("POST");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();
                OutputStream out = httpConn.getOutputStream();
                out.write(contents);
                out.close();

                if (200 != httpConn.getResponseCode()) {
                    InputStream es = httpConn.getErrorStream();
                    System.out.println(_1FCPUtils.readInputStreamString(es, "UTF-8"));
                    es.close();
                    // Every result is an anonymous Pair with fixed values. setValue ignores its
                    // argument, so callers cannot change a result.
                    return new Pair<Boolean, String>() {
                        @Override
                        public Boolean getLeft() {
                            return false;
                        }

                        @Override
                        public String getRight() {
                            return _1FCPUtils._LANG("BadRequest");
                        }

                        @Override
                        public String setValue(String s) {
                            return _1FCPUtils._LANG("BadRequest");
                        }
                    };
                } else {
                    InputStream is = httpConn.getInputStream();
                    String jsonstring = _1FCPUtils.readInputStreamString(is, "UTF-8");
                    is.close();
                    // A body that is not JSON or lacks "code" lands in UnknownError, not in the
                    // connection error below.
                    try {
                        JSONObject jsobj = new JSONObject(jsonstring);
                        if (jsobj.getInt("code") == 0) {
                            return new Pair<Boolean, String>() {
                                @Override
                                public Boolean getLeft() {
                                    return true;
                                }

                                @Override
                                public String getRight() {
                                    return "";
                                }

                                @Override
                                public String setValue(String s) {
                                    return "";
                                }
                            };
                        } else {
                            return new Pair<Boolean, String>() {
                                @Override
                                public Boolean getLeft() {
                                    return false;
                                }

                                @Override
                                public String getRight() {
                                    return jsobj.getString("detail");
                                }

                                @Override
                                public String setValue(String s) {
                                    return jsobj.getString("detail");
                                }
                            };
                        }
                    } catch (Exception ee) {
                        return new Pair<Boolean, String>() {
                            @Override
                            public Boolean getLeft() {
                                return false;
                            }

                            @Override
                            public String getRight() {
                                return _1FCPUtils._LANG("UnknownError");
                            }

                            @Override
                            public String setValue(String s) {
                                return _1FCPUtils._LANG("UnknownError");
                            }
                        };
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Pair<Boolean, String>() {
                    @Override
                    public Boolean getLeft() {
                        return false;
                    }

                    @Override
                    public String getRight() {
                        return _1FCPUtils._LANG("UnableToConnectToDevice");
                    }

                    @Override
                    public String setValue(String r) {
                        return _1FCPUtils._LANG("UnableToConnectToDevice");
                    }
                };
            } finally {
                try {
                    if (httpConn != null)
                        httpConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return new Pair<Boolean, String>() {
                @Override
                public Boolean getLeft() {
                    return false;
                }

                @Override
                public String getRight() {
                    return "";
                }

                @Override
                public String setValue(String s) {
                    return "";
                }
            };
        }
    }

    /**
     * Sends cmd to the connected device. Left is the HTTP status with the body or error body on
     * the right, -2 when any exception occurs, and -1 when TSCheckAuth fails. contents must not be
     * null; an empty array sends a GET.
     */
    private Pair<Integer, String> TSRunCmd(String cmd, Vector<Pair<String, String>> headers, byte[] contents) {
        if (TSCheckAuth()) {
            HttpURLConnection httpConn = null;
            try {
                httpConn = (HttpURLConnection) (new URL(String.format("http://%s:%d/%s", this.connectedDeviceIP, this.connectedDevicePort, cmd)).openConnection());
                httpConn.setConnectTimeout(2000);
                httpConn.setReadTimeout(2000);
                httpConn.setUseCaches(false);
                // The token goes in first, and setRequestProperty replaces earlier values, so an
                // "Auth" entry in headers overrides it.
                httpConn.setRequestProperty("Auth", this.tsToken);
                if (headers != null) {
                    for (Pair<String, String> h : headers) {
                        httpConn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                // The method and doOutput must be set before connect() and getOutputStream(), or
                // the request cannot carry a body.
                if (contents.length > 0) {
                    httpConn.setRequestProperty("Content-Length", String.format("%d", contents.length));
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.connect();
                    OutputStream out = httpConn.getOutputStream();
                    out.write(contents);
                    out.close();
                } else {
                    httpConn.setRequestMethod("GET");
                    httpConn.setDoOutput(false);
                    httpConn.setDoInput(true);
                    httpConn.connect();
                }
                if (200 == httpConn.getResponseCode()) {
                    InputStream is = httpConn.getInputStream();
                    String ret_s = _1FCPUtils.readInputStreamString(is, "UTF-8");
                    is.close();
                    return new Pair<Integer, String>() {
                        @Override
                        public Integer getLeft() {
                            return 200;
                        }

                        @Override
                        public String getRight() {
                            return ret_s;
                        }

                        @Override
                        public String setValue(String s) {
                            return ret_s;
                        }
                    };
                } else {
                    InputStream es = httpConn.getErrorStream();
                    final int ret_c = httpConn.getResponseCode();
                    final String ret_s = _1FCPUtils.readInputStreamString(es, "UTF-8");
                    es.close();
                    return new Pair<Integer, String>() {
                        @Override
                        public Integer getLeft() {
                            return ret_c;
                        }

                        @Override
                        public String getRight() {
                            return ret_s;
                        }

                        @Override
                        public String setValue(String s) {
                            return ret_s;
                        }
                    };
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Pair<Integer, String>() {
                    @Override
                    public Integer getLeft() {
                        return -2;
                    }

                    @Override
                    public String getRight() {
                        return "";
                    }

                    @Override
                    public String setValue(String s) {
                        return "";
                    }
                };
            } finally {
                try {
                    httpConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return new Pair<Integer, String>() {
                @Override
                public Integer getLeft() {
                    return -1;
                }

                @Override
                public String getRight() {
                    return "";
                }

                @Override
                public String setValue(String s) {
                    return "";
                }
            };
        }
    }

    /**
     * Left group: Settings, Devices, Screenshot. Right group: reference, how-to and about. The
     * device label sits in the center.
     */
    private JComponent createTopBar() {
        // 提供一个简单的工具条， 好看点...
        JPanel topBarPL = new JPanel(new GridLayout());
        JPanel topBarPR = new JPanel(new GridLayout());
        JPanel topBarP = new JPanel(new BorderLayout());
        JToolBar topBar = new JToolBar();
        JPanel topBarCenter = new JPanel(new BorderLayout());
        connectedDeviceLabel = new JLabel();
        connectedDeviceLabel.setPreferredSize(new JBDimension(260, 20));
        topBarCenter.add(connectedDeviceLabel, BorderLayout.WEST);
        topBarCenter.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
        topBarP.add(topBarPL, BorderLayout.WEST);
        topBarP.add(topBarPR, BorderLayout.EAST);
        topBarP.add(topBarCenter, BorderLayout.CENTER);
        topBar.add(topBarP);
        topBar.setFloatable(false);
        // GridLayout gives every child an equal cell, so this empty box takes a button-wide slot
        // on the left, keeping the buttons clear of the macOS title-bar area that full-window
        // content draws over.
        if (isMac && SystemInfo.isMacFullWindowContentSupported) {
            topBarPL.add(Box.createHorizontalBox(), 0);
        }

        // button
        JButton jbt;
        if (ICON_SETTINGS != null) {
            jbt = new JButton(_1FCPUtils._LANG("Settings"), ICON_SETTINGS);
        } else {
            jbt = new JButton(_1FCPUtils._LANG("Settings"));
        }
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton btn = (JButton) e.getSource();
                // The dialog is modal, so setVisible blocks until it closes. Settings are copied
                // only on OK, and the dialog is disposed either way.
                _1FCPConfWnd w = new _1FCPConfWnd();
                w.setModal(true);
                // The dialog opens just below the Settings button.
                Point p = btn.getLocationOnScreen();
                p.y += btn.getHeight();
                w.setLocation(p.x, p.y);
                w.setVisible(true);
                if (w.isOK()) {
                    shotSavePath = w.getSavePath();
                    certPath = w.getCertPath();
                    shotOrien = w.getOrien();
                    shotNeedSave = w.isNeedSave();
                    defaultImageScale = normalizeDefaultImageScale(w.getDefaultImageScale());
                }
                w.dispose();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(100, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPL.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("SetImageSavePathAndRemoteScreenshotOrientation"));

        if (ICON_DEVICE != null) {
            jbt = new JButton(_1FCPUtils._LANG("Devices"), ICON_DEVICE);
        } else {
            jbt = new JButton(_1FCPUtils._LANG("Devices"));
        }
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSettingForm();
            }
        });
        deviceListButton = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(100, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPL.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("ConnectToADevice"));

        if (ICON_SCREENSHOT != null) {
            jbt = new JButton(_1FCPUtils._LANG("Screenshot"), ICON_SCREENSHOT);
        } else {
            jbt = new JButton(_1FCPUtils._LANG("Screenshot"));
        }
        jbt.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without authorization the click does nothing. Disabling the button keeps a
                // second capture from starting while one is in flight.
                if (TSCheckAuth()) {
                    captureButton.setEnabled(false);
                    captureButton.setText(_1FCPUtils._LANG("WaitingForTheDevice"));
                    // Network I/O runs off the event thread so the window stays responsive. Every
                    // UI change from here goes through invokeLater or dialogErrLater.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // shotOrien is read when the request is built, so an orientation
                                // changed in Settings applies from the next capture on.
                                HttpURLConnection httpConn2006 = (HttpURLConnection) (new URL(String.format("http://%s:%d/snapshot?ext=png&orient=%d", connectedDeviceIP, connectedDevicePort, shotOrien)).openConnection());
                                httpConn2006.setConnectTimeout(2000);
                                // The read timeout is longer than in the other requests because
                                // this response carries a whole PNG.
                                httpConn2006.setReadTimeout(10000);
                                httpConn2006.setRequestMethod("GET");
                                httpConn2006.setDoInput(true);
                                httpConn2006.connect();
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureButton.setText(_1FCPUtils._LANG("WaitingForTheDevice"));
                                    }
                                });
                                if (200 == httpConn2006.getResponseCode()) {
                                    // This runnable is queued before the reset runnable at the end
                                    // of the worker, and the event queue runs them in order, so
                                    // the button comes back only after the image has been read and
                                    // loaded.
                                    EventQueue.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            captureButton.setText(_1FCPUtils._LANG("ReceivingData"));
                                            try {
                                                InputStream in = httpConn2006.getInputStream();

                                                // 获取当前日期对象
                                                LocalDateTime currentDateTime = LocalDateTime.now();
                                                // 创建日期时间格式器
                                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
                                                // 使用格式器格式化日期时间对象
                                                String formattedDateTime = currentDateTime.format(formatter);

                                                String fileName = String.format("IMG_%s.png", formattedDateTime);
                                                if (shotNeedSave) {
                                                    // 把流分2份，一份存文件，一份显示出来
                                                    ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, "Receiving...", in);
                                                    // The whole body is held in memory so the same bytes
                                                    // can be written to disk and then decoded for the
                                                    // tab.
                                                    byte[] bytes = _1FCPUtils.readInputStreamBytes(pmis);
                                                    in.close();
                                                    // The file is written before decoding, so it stays
                                                    // on disk even when decoding fails.
                                                    File saveFullPath = new File(String.format("%s/%s", shotSavePath, fileName));
                                                    FileOutputStream fo = new FileOutputStream(saveFullPath);
                                                    fo.write(bytes);
                                                    fo.close();
                                                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                                                    pmis = new ProgressMonitorInputStream(mainWnd, "Loading...", bis);
                                                    // The tab is linked to the saved file so it knows
                                                    // its source on disk.
                                                    tabbedImageScrollPane.addTabEx(fileName, _1FCPUtils.loadImage(pmis)).setOpenedFile(saveFullPath);
                                                    pmis.close();
                                                    bis.close();
                                                } else {
                                                    // 直接显示出来， 不存文件了
                                                    ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, "Receiving...", in);
                                                    tabbedImageScrollPane.addTabEx(fileName, _1FCPUtils.loadImage(pmis));
                                                    in.close();
                                                }
                                                httpConn2006.disconnect();
                                            } catch (IOException e) {
                                                httpConn2006.disconnect();
                                                // dialogErr is used directly because this code
                                                // already runs on the event thread.
                                                dialogErr(_1FCPUtils._LANG("InvalidImageFormat"));
                                            } catch (Exception ee) {
                                                httpConn2006.disconnect();
                                                dialogErr(_1FCPUtils._LANG("UnknownError") + " #11128.\n" + _1FCPUtils._LANG("MakeSureXXTouchRemoteAccessIsEnabledOnTheDevice"));
                                            }
                                        }
                                    });
                                } else {
                                    // Any status other than 200 is shown as an auth error with the
                                    // code and the device's error body.
                                    try {
                                        String s = _1FCPUtils.readInputStreamString(httpConn2006.getErrorStream(), "UTF-8");
                                        httpConn2006.disconnect();
                                        // This is the worker thread, so the dialog has to be
                                        // posted with dialogErrLater.
                                        dialogErrLater("Auth error.\ncode " + httpConn2006.getResponseCode() + "\n" + s);
                                    } catch (IOException ee) {
                                        dialogErrLater(_1FCPUtils._LANG("UnknownError") + " #11138.");
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                dialogErrLater(_1FCPUtils._LANG("ConnectionError") + ".\n" + e.getLocalizedMessage());
                            }
                            // This runs after success or after a caught IOException, restoring the
                            // button text and state.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    captureButton.setEnabled(true);
                                    captureButton.setText(_1FCPUtils._LANG("Screenshot"));
                                }
                            });
                        }
                    });
                    t.start();
                }
            }
        });
        captureButton = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(100, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPL.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("TakeAScreenshotFromTheConnectedDevice"));

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("FunctionReferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.browse(new URI("https://handbook.example/docs/handbook/"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(103, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPR.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("XXTouchDevelopmentFunctionsReference"));

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("HowToUse")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!openLocalizedHowToUseDocs()) {
                    dialogErr(_1FCPUtils._LANG("UnableToOpenHowToUseDocument"));
                }
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(103, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPR.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("HowToUseTheXXTColorPicker"));

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("About")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(mainWnd, "XXTColorPicker 1.0.35\nCopyright 2016-2025 All Right Reserved exampledev", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(103, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPR.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("About"));
        return topBar;
    }

    /**
     * A scale of 1.5 on a 1170 by 2532 image shows "150.00%  -  1170 x 2532". With no tabs it
     * shows the default scale and 0 x 0.
     */
    private void refreshImageStatusRightTips() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            _1FCPScrollImagePanel imageScrollPane = tabbedImageScrollPane.getSelectedImageScroll();
            Dimension d = imageScrollPane.getImageSize();
            imageStatusRightTips.setText(String.format("%.2f%%  -  %d x %d", imageScrollPane.getImageScale() * 100, d.width, d.height));
        } else {
            imageStatusRightTips.setText(String.format("%.2f%%  -  %d x %d", defaultImageScale * 100, 0, 0));
        }
    }

    /**
     * Returns false when the desktop or browsing is unsupported, or when any step throws. The
     * caller shows the error dialog.
     */
    private boolean openLocalizedHowToUseDocs() {
        if (!Desktop.isDesktopSupported()) {
            return false;
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            return false;
        }
        try {
            URI docUri = buildHowToUseDocsURI();
            String hash = resolveHowToUseDocsHash();
            if (hash != null && !hash.isEmpty()) {
                // The locale tag becomes the fragment, giving for example index.html#zh_TW.
                docUri = new URI(docUri.toString() + "#" + hash);
            }
            desktop.browse(docUri);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A docs/howto/index.html relative to the working directory takes precedence. Otherwise the
     * page is served on the loopback port that ensureHowToUseDocServer returns.
     */
    private URI buildHowToUseDocsURI() throws Exception {
        File devIndex = new File("docs/howto/index.html");
        if (devIndex.isFile()) {
            return devIndex.toURI();
        }

        int port = ensureHowToUseDocServer();
        // Locale.US keeps the port as ASCII digits under locales that format numbers with other
        // digits.
        return new URI(String.format(Locale.US, "http://127.0.0.1:%d/index.html", port));
    }

    /**
     * Never returns null or empty. No locale gives zh_CN. Chinese for TW, HK or MO gives zh_TW,
     * other Chinese gives zh_CN, and every other language gives en.
     */
    private String resolveHowToUseDocsHash() {
        Locale locale = _1FCPUtils.currentLocale();
        if (locale == null) {
            return "zh_CN";
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if ("zh".equalsIgnoreCase(language)) {
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                return "zh_TW";
            }
            return "zh_CN";
        }
        if ("en".equalsIgnoreCase(language)) {
            return "en";
        }
        return "en";
    }

}
