package com.pelsavex;
import static com.pelsavex._1FCPUtils._LANG;
import static com.pelsavex._1FCPUtils.loadImage;
import static com.pelsavex._1FCPUtils.readInputStreamString;

import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;

public class XXTColorPickerMainWnd extends JFrame{

	public static XXTColorPickerMainWnd sharedWnd = null;

	private JPanel mp = new JPanel(new BorderLayout());
	
	private JMenu fileMenu = new JMenu("File");
	
	private JMenuBar menuBar = new JMenuBar();
	
	private File selectedFile = null;
	
	private DropTargetAdapter fileDropTargetAdapter = null;
	
	private PosColor[] colorRegisters = new PosColor[10];

	private ArrayList<JSplitPane> mainSplitPanes = new ArrayList<>();

	private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
	private Font FONT_MONO_000_010 = JBFont.create(new Font("Monospaced", Font.PLAIN, 10));

	private JSpinner[] spinnerAS = new JSpinner[4];
	private Insets insetsRectAS = JBInsets.create(new Insets(0,0,0,0));
	private JSpinner[] spinnerXC = new JSpinner[4];
	private Insets insetsRectXC = JBInsets.create(new Insets(0,0,0,0));

	XXTColorPickerMainWnd mainWnd;

	private Globals theLuaState = null;

	private AtomicInteger logServerPort = new AtomicInteger(0);

	private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

	// Side length of the zoom box: 11 cells on each side of the centre cell
	private static final int ZOOM_SIDE_LEN = XXTColorPickerMainWnd.ZOOM_CELL_SIZE * 11 * 2
			+ XXTColorPickerMainWnd.ZOOM_CELL_SIZE;
	/**
	 * Adds 80 scaled pixels to the zoom box width. With 10-pixel cells the zoom box is 10 * 22 +
	 * 10 = 230 and the panel is 230 + 80 scaled.
	 */
	private static final int RIGHT_PANEL_WIDTH = XXTColorPickerMainWnd.ZOOM_SIDE_LEN + JBUI.scale(80);


	private JComponent createRightBottomPanel()
	{
		GridBagLayout gbl = new GridBagLayout();
		// The panel uses a 10-column grid with two rows, A/S then X/C. Each row has a button at
		// column 0, spinners over columns 1-2 and 3-4, a button at 5, and spinners over 6-7 and
		// 8-9.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0);
		JPanel jp = new JPanel(gbl);
		
		jp.setPreferredSize(JBDimension.create(new Dimension(270, 44)));

		ChangeListener clnr = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The (int) casts hold because a default SpinnerNumberModel holds Integer values.
				// It starts at 0 with step 1 and has no bounds.
				int sx = (int) spinnerAS[0].getValue();
				int sy = (int) spinnerAS[1].getValue();
				int ex = (int) spinnerAS[2].getValue();
				int ey = (int) spinnerAS[3].getValue();
				// Insets.set takes (top, left, bottom, right), so the rectangle stores start y,
				// start x, end y, end x from spinners 1, 0, 3, 2.
				insetsRectAS.set(sy, sx, ey, ex);
				mainWnd.repaint();
			}
		};
		
		JSpinner jspnr;
		JButton jbt;
		
		gbc.gridy=0;
		gbc.gridheight=1;

		gbc.gridx=0;
		gbc.gridwidth=1;
		// Sends the button letter ("A", "S", "X" or "C") to
		// package['1func'].callbacks.onASXCButtonClick in the Lua state. Any failure in the lookup
		// or call, including theLuaState still being null, ends in an error dialog.
		class ASXCButtonAction extends AbstractAction {

			private String name;

			public ASXCButtonAction(String name) {
				super(name);
				this.name = name;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					final Globals _G = theLuaState;
					LuaValue onASXCButtonClick = _G.get("package").get("1func").get("callbacks").get("onASXCButtonClick");
					if (onASXCButtonClick == null)
						dialogErr("No such function 'onASXCButtonClick'.");
					else
						onASXCButtonClick.call(name);
				} catch (Exception ee) {
					ee.printStackTrace();
					dialogErr("package['1func'].callbacks.onASXCButtonClick error.\n" + ee.getLocalizedMessage());
				}
			}
		}
		jbt = new JButton(new ASXCButtonAction("A"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + A"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=1;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		// The "#" pattern shows whole numbers without grouping separators. The double-click
		// listener below must be added after this call, because setEditor replaces the text field.
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		// Double-clicking a spinner copies its value to the clipboard
		class JSpinnerDoubleClickCopyMouseAdapter extends MouseAdapter {
			private JSpinner spinner;
			public JSpinnerDoubleClickCopyMouseAdapter(JSpinner jspnr) {
				spinner = jspnr;
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2)
					Toolkit.getDefaultToolkit().getSystemClipboard()
							.setContents(new StringSelection(spinner.getValue().toString()), null);
			}
		};

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[0] = jspnr;

		gbc.gridx=3;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[1] = jspnr;

		gbc.gridx=5;
		gbc.gridwidth=1;
		jbt = new JButton(new ASXCButtonAction("S"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + S"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=6;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[2] = jspnr;

		gbc.gridx=8;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[3] = jspnr;

		// The four A/S spinners keep the first listener, since they registered it before this
		// reassignment. Only the X/C spinners below get this one.
		clnr = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int sx = (int) spinnerXC[0].getValue();
				int sy = (int) spinnerXC[1].getValue();
				int ex = (int) spinnerXC[2].getValue();
				int ey = (int) spinnerXC[3].getValue();
				insetsRectXC.set(sy, sx, ey, ex);
			}
		};
		gbc.gridy=1;

		gbc.gridx=0;
		gbc.gridwidth=1;
		jbt = new JButton(new ASXCButtonAction("X"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + X"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=1;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[0] = jspnr;

		gbc.gridx=3;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, new GridBagConstraints(3, 1, 2, 1, .0, .0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[1] = jspnr;

		gbc.gridx=5;
		gbc.gridwidth=1;
		jbt = new JButton(new ASXCButtonAction("C"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + C"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=6;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[2] = jspnr;

		gbc.gridx=8;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[3] = jspnr;
		
		return jp;
	}
	
	private JComponent createRightPanel()
	{
		final JSplitPane splitPane = new JSplitPane();
		mainSplitPanes.add(splitPane);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		splitPane.setTopComponent(createZoomBoxPanel());
		
		splitPane.setOneTouchExpandable(false);
		splitPane.setResizeWeight(.0);
		// This is the zoom box height plus 35 scaled pixels. The same value is used wherever the
		// divider is restored.
		splitPane.setDividerLocation(ZOOM_SIDE_LEN + JBUI.scale(35));
		// Keep the divider pinned below the zoom box unless it has been collapsed
		splitPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				JSplitPane p = (JSplitPane)evt.getSource();
				// A location of 20 scaled pixels or less counts as collapsed; any larger location
				// snaps back to just below the zoom box.
				if (p.getDividerLocation() > JBUI.scale(20)) {
					p.setDividerLocation(ZOOM_SIDE_LEN + JBUI.scale(35));
					mp.updateUI();
				}
			}
		});
		// Double-clicking the divider toggles the zoom box between collapsed and shown
		((BasicSplitPaneUI)splitPane.getUI()).getDivider().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					if (splitPane.getDividerLocation() > JBUI.scale(20)) {
						// Clearing the zoom box's minimum size lets the divider reach 0. Without
						// this, the minimum size would stop the collapse.
						splitPane.getTopComponent().setMinimumSize(new Dimension());
						splitPane.setDividerLocation(0);
					}
					else {
						splitPane.setDividerLocation(ZOOM_SIDE_LEN + JBUI.scale(35));
						mp.updateUI();
					}
				}
			}
		});

		JPanel rightPane = new JPanel(new BorderLayout());
		
		rightPane.add(createRightTopPanel(), BorderLayout.NORTH);
		
		rightPane.add(createRightCenterPanel(), BorderLayout.CENTER);
		
		rightPane.add(createRightBottomPanel(), BorderLayout.SOUTH);
		
		JScrollPane rightJSPane = new JScrollPane();
		// The width is fixed to fit the zoom box; a height of 0 leaves the height to the split
		// pane.
		rightJSPane.setPreferredSize(new Dimension(RIGHT_PANEL_WIDTH, 0));
		rightJSPane.add(rightPane);
		rightJSPane.setViewportView(rightPane);

		splitPane.setBottomComponent(rightJSPane);
		splitPane.setBorder(BorderFactory.createTitledBorder(""));
		
		return splitPane;
	}

	// Opens the file as an image; if it cannot be decoded as one, falls back to opening it as a Lua script
	private boolean openFile(final File f) {
		// Any NullPointerException raised while opening the file as an image is taken to mean it
		// is not an image; only then is it tried as a Lua script. An IOException shows an error
		// and skips that fallback.
		try {
			if (!tabbedImageScrollPane.isOpenedFileName(f.getAbsolutePath())) {
				InputStream fin = new BufferedInputStream(new FileInputStream(f));
				ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, _LANG("Reading"), fin);
				tabbedImageScrollPane.addTabEx(f.getName(), loadImage(pmis)).setOpenedFile(f);
				// Shrinking the frame by one pixel and growing it back forces a fresh layout, so
				// the new tab shows at once; the frame ends at its former size.
				setSize(getSize().width - 1, getSize().height);
				setSize(getSize().width + 1, getSize().height);
			}
			// Also returns true when the file is already open in a tab. No second tab is added.
			return true;
		}
		catch (IOException ee) {
			ee.printStackTrace();
			dialogErr(_LANG("FileCannotBeAccessed"));
		}
		catch (NullPointerException e) {
			try {
				// Only files whose path ends in ".lua" are opened in the editor; anything else is
				// reported as invalid.
				if (!f.getPath().endsWith(".lua")) {
					dialogErr(_LANG("InvalidFile"));
					return false;
				} else {
					if (!luaEditors.isOpenedFileName(f.getAbsolutePath())) {
						FileInputStream fin = new FileInputStream(f);
						ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, _LANG("Reading"), fin);
						String txt = readInputStreamString(pmis, "UTF-8");
						_1FCPLuaEditor editor = luaEditors.addTabEx(f.getName(), f.getAbsolutePath());
						// The key listener is added to the selected editor, which is the tab
						// addTabEx just created.
						luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
						editor.setText(txt);
						editor.setCaretPosition(0);
						// Marks the freshly loaded text as saved, so the tab does not start out as
						// modified.
						editor.saveDone();
						luaEditors.setToolTipTextAt(luaEditors.getSelectedIndex(), f.getAbsolutePath());
					}
					return true;
				}
			} catch (IOException ee) {
				ee.printStackTrace();
				dialogErr(_LANG("FileCannotBeAccessed"));
				return false;
			}
		}
		return false;
	}

	public void openFileByName(final String filename) {
		// Opening is deferred to the event dispatch thread, so this can be called from any thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				openFile(new File(filename));
			}
		});
	}

	public void openFilesByName(final String[] filenames) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (String fn : filenames) {
					openFile(new File(fn));
				}
			}
		});
	}

	private void createDropFileAdapter() {
		fileDropTargetAdapter = new DropTargetAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public void drop(DropTargetDropEvent dtde) {
				try {
					Transferable tf = dtde.getTransferable();
					if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						// The drop must be accepted before getTransferData is read. Dropped files
						// are opened in list order.
						dtde.acceptDrop(DnDConstants.ACTION_LINK);
						List<File> list = (List<File>) dtde.getTransferable()
								.getTransferData(DataFlavor.javaFileListFlavor);
						for (File f : list) {
							openFile(f);
						}
					} else {
						dtde.rejectDrop();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new DropTarget(mp, DnDConstants.ACTION_LINK, fileDropTargetAdapter);
	}

	private void createMenuBar() {
		fileMenu.add(new AbstractAction("Open") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.showOpenDialog(null);
				// The selection is null when the dialog is cancelled. This path opens the file
				// only as an image, with no Lua fallback.
				selectedFile = fc.getSelectedFile();
				if (selectedFile != null) {
					try {
						if (!tabbedImageScrollPane.isOpenedFileName(selectedFile.getAbsolutePath())) {
							tabbedImageScrollPane.addTabEx(selectedFile);
							setSize(getSize().width - 1, getSize().height);
							setSize(getSize().width + 1, getSize().height);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						dialogErr(_LANG("FileCannotBeAccessed"));
					}
					catch (NullPointerException ex) {
						ex.printStackTrace();
						dialogErr(_LANG("InvalidFile"));
					}
				}
				else
					System.out.print("cancel selected");
			}
		});
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
	}
	
	
	public int getLogServerPort() {
		// Returns 0 until a port has been stored.
		return logServerPort.get();
	}


	private void initColorRegisters() {
		for (int i = 0;i < 10;i ++)
		{
			// Every slot is filled with (-1, -1, -1), so no register is ever null.
			colorRegisters[i] = new PosColor(-1, -1, -1);
		}
	}

	
	public static void dialogErr(String msg) {
		Toolkit.getDefaultToolkit().beep();
		// With sharedWnd still null, JOptionPane centres the dialog on its default frame.
		JOptionPane.showMessageDialog(sharedWnd, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Use this from threads other than the event dispatch thread; the dialog is shown later on
	 * that thread.
	 */
	public static void dialogErrLater(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dialogErr(msg);
			}
		});
	}

}
