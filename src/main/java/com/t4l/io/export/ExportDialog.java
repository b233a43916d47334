/*
 * Shows a modal dialog that previews a VisualCanvas as it would look after encoding with a chosen
 * image toolkit, then writes that canvas, or several canvases, to files. The static export method
 * keeps one dialog per parent frame, tracked through weak references, and prepares and shows it.
 * After Export it asks for a file and writes while a progress dialog runs. Inside the dialog, a
 * format choice or an editor settings change records the time in lastChangedSettings and starts a
 * background resample thread. That thread encodes the canvas into memory, decodes it for the
 * right-hand preview and reports the byte size, repeating until no newer change has arrived.
 */
package com.t4l.io.export;

import com.sun.jimi.core.util.ProgressListener;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.ColorTree;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.image.HasProgressListener;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.io.export.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.DualScrollablePreview;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.VisualCanvas;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ExportDialog extends JDialog {
	/**
	 * Static registry shared by every call, with one Entry added for each dialog created; export
	 * scans it to find a parent's dialog and prunes entries whose frame or dialog has been
	 * collected.
	 */
	private static Vector dialogs = new Vector();
	
	/**
	 * Holds a parent frame and its dialog through weak references, so the registry keeps neither
	 * alive; each getter returns null once its referent is collected.
	 */
	static class Entry {
		WeakReference frameRef, dialogRef;
		
		public Entry(JFrame frame, ExportDialog d) {
			frameRef = new WeakReference(frame);
			dialogRef = new WeakReference(d);
		}
		
		public JFrame getFrame() {
			return (JFrame) frameRef.get();
		}
		public ExportDialog getDialog() {
			return (ExportDialog) dialogRef.get();
		}
	}
	
	public static boolean export(JFrame parent, VisualCanvas canvas) {
		return export(parent, new VisualCanvas[] { canvas });
	}
	public static boolean export(JFrame parent, VisualCanvas canvas, int level) {
		return export(parent, new VisualCanvas[] { canvas }, level);
	}
	/**
	 * Level 0 is used when no level is given.
	 */
	public static boolean export(JFrame parent, VisualCanvas[] canvases) {
		return export(parent, canvases, 0);
	}
	
	/**
	 * Returns true once the user pressed Export and then chose a file, even when writing reports
	 * errors in a message dialog. It returns false for an empty array, for Cancel or the close
	 * button, and for a dismissed save-file dialog.
	 */
	public static boolean export(JFrame parent, VisualCanvas[] canvases, int level) {
		boolean success = false;
		if(canvases.length <= 0) {
			return false;
		} else {
			// Only the first canvas is previewed; any others are exported but never shown.
			VisualCanvas canvas = canvases[0];
			ExportDialog ex = null;
			// Reuse the dialog of this frame and drop entries that were collected
			for(int index=0; index<dialogs.size(); ) {
				Entry entry = (Entry) dialogs.get(index);
				JFrame frame = entry.getFrame();
				ExportDialog dialog = entry.getDialog();
				if(frame == null || dialog == null) {
					// The index is not advanced here, because removal shifts the next entry into
					// this slot.
					dialogs.remove(index);
				} else {
					if(parent==frame) {
						ex = dialog;
						ex.setCanvas(canvas);
					}
					index++;
				}
			}
			// No live dialog matched this frame, so a new one is built and registered.
			if(ex == null) {
				ex = new ExportDialog(parent, canvas, level);
				dialogs.add(new Entry(parent, ex));
			}
			ex.setLocationRelativeTo(parent);
			ex.setResizable(false);
			// Each showing resets the zoom and clears the encoded preview, so an image from an
			// earlier canvas is not shown before the new resample finishes.
			ex.left.setMagnification("ZOOM TO FIT");
			ex.right.setImage(null);
			ex.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// A dialog wider than the screen minus 40 pixels gets narrower previews. Example:
			// screen 1280, dialog 1300, limit 1240, overflow (1300-1240)*0.5 = 30. Both previews
			// become 270 by 300, about 60 pixels narrower in total.
			if(ex.getWidth() > (screenSize.width-40)) {
				int overflow = (int) ((ex.getWidth() - (screenSize.width-40)) * 0.5);
				Dimension nd = new Dimension(300-overflow, 300);
				ex.right.setPreferredSize(nd);
				ex.left.setPreferredSize(nd);
				ex.setLocationRelativeTo(parent);
			}
			// Started before the final pack; runResampleThread does nothing while a resample
			// thread is already running.
			ex.runResampleThread();
			ex.pack();
			WindowManager.centerWindow(ex);
			// A reused dialog still holds its last result; closing it by the window's close button
			// sets none, so it starts as cancelled.
			ex.setResult(CANCELLED);
			ex.setVisible(true);
			
			// The dialog is modal, so setVisible returns only after Export, Cancel or the close
			// button has hidden it.
			if(ex.getResult() == EXPORTTED) {
				try {
					// Short pause before the save-file dialog opens; an interrupt only yields
					// instead of ending the wait.
					Thread.sleep(50);
				} catch(InterruptedException ie) {
					Thread.yield();
				}
				// A null file makes the helper ask for one, and tries 0 allows it one retry on
				// empty output.
				JDialog myDialog = export(ex, canvases, parent, null, 0);
				if(myDialog==null) return false;
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Writes with the selected toolkit's export settings. It returns null only when the user
	 * dismisses the save-file dialog, and otherwise returns the progress dialog. A non-null file
	 * skips the prompt, and tries counts retries after an empty output file.
	 */
	private static JDialog export(ExportDialog ex, VisualCanvas[] canvases, JFrame parent, File file, int tries) {
		VisualCanvas canvas = canvases[0];
		
		ImageToolkit kit = ex.getImageToolkit();
		// Apply & get settings
		Object settings = "";
		ImageToolkitEditor editor = kit.getEditor();
		if(editor != null) {
			// Preview mode is switched off so the settings read next are for the real export, not
			// the preview.
			editor.setPreviewMode(false);
			editor.setPaintable(canvas);
			settings = editor.getSettings();
		}
		
		// The toolkit's first writeable type is the extension the save-file dialog suggests.
		String ext = kit.getWriteableFileTypes()[0];
		if(file==null) {
			file = MiscIO.saveFileDialog(null, parent, Messages.getString("ExportDialog.DefaultExportImageName"), ext);
			if(file==null) {
				return null;
			}
		}
		FeedbackMonitor monitor = new FeedbackMonitor(Messages.getString("ExportDialog.SavingProgressTitle"), 0, 100);
		// Toolkits that report progress drive the monitor through ExportProgressListener; others
		// get an indeterminate bar.
		if(kit instanceof HasProgressListener) {
			((HasProgressListener)kit).setProgressListener(ex.new ExportProgressListener(monitor));
		} else {
			monitor.setIndeterminate(true);
		}                                  
		
		final JDialog myDialog = monitor.createDialog(parent, Messages.getString("ExportDialog.ExportProgressTitle"), 1000);
		
		// Showing the progress dialog on its own thread lets the writing below go on in the
		// calling thread even if show blocks.
		Thread thread = new Thread("exporting") {
			public void run() {
				myDialog.show();
			}
		};
		thread.start();
		
		if(canvases.length!=1) {
			String res = null;
			for(int i = 0; i<canvases.length;i++) {
				// Each canvas gets its own file in the chosen folder: the chosen name, a space, a
				// 1-based index and the suffix, for example Pic 1.png and Pic 2.png for Pic.png.
				String suffix = MiscIO.getSuffix(file);
				String name = MiscIO.getFileNameWithoutSuffix(file.getName());
				File numberedFile = new File(file.getParent(), (name+" "+(i+1)+"."+suffix));
				String error = kit.writeImage(canvases[i], numberedFile, "", settings);
				if(error != null) {
					// Errors are collected and shown together after the loop, so one failed write
					// does not stop the later canvases.
					res = (res == null ? "" : res) + error + "\n\r";
				}
			}
			if(res != null) {
				MessageDialog.showErrorDialog(null, Messages.getString("ExportDialog.ExportErrorMessage")+res);
			}
		} else {
			String res = kit.writeImage(canvas, file, "", settings);
			if(res != null) {
				MessageDialog.showErrorDialog(null, Messages.getString("ExportDialog.ExportErrorMessage")+res);
			}
			else if(file.length()==0) {
				// An empty file is retried once before reporting an error
				if(tries==0) {
					myDialog.dispose();
					// The old progress dialog is disposed and the same file is written again;
					// tries 1 makes a second empty result report the zero-byte error.
					return export(ex, canvases, parent, file, 1);
				} else {
					MessageDialog.showErrorDialog(null, Messages.getString("ExportDialog.ExportErrorMessageZeroBytes"));
				}
			}
		}
		
		// The monitor is finished whether or not an error was shown.
		if(monitor!=null) {
			monitor.finish();
		}
		
		return myDialog;
	}
	
	/**
	 * The listener compares new settings against this value to decide whether a resample is
	 * needed.
	 */
	String cacheSettings = "cacheSettings";
	/**
	 * Reused buffer that receives the preview encoding; each resample pass resets it first.
	 */
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	/**
	 * Time of the latest settings change; the resample loop runs again while this is newer than
	 * its last pass's start.
	 */
	long lastChangedSettings = 0;
	/**
	 * The listener, updateEditor and the resample thread all read and write kit and settings.
	 */
	ImageToolkit kit;
	Object settings;
	/**
	 * Registered on every listed editor in the constructor. It reads the selected toolkit's
	 * preview settings, and null settings become an empty string so equals can be called. Only
	 * when the settings differ from cacheSettings does it record the time and start a resample.
	 */
	PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent arg0) {
			kit = getImageToolkit();
			if(kit==null) return ;
			
			settings = "";
			ImageToolkitEditor editor = kit.getEditor();
			if(editor != null) {
				editor.setPreviewMode(true);
				settings = editor.getSettings();
				if(settings == null) settings = "";
			}
			if(!settings.equals(cacheSettings)) {
				lastChangedSettings = System.currentTimeMillis();
				runResampleThread();
			}
		}
	};
	 
	/**
	 * Null while no resample is running; runResampleThread checks it before starting a thread, and
	 * the runnable clears it when it ends.
	 */
	Thread resampleThread = null;
	/**
	 * Each pass encodes the canvas into bos, shows its size in dest and decodes it for the right
	 * preview. Example: a pass starts at 1000 ms and a change arrives at 1200; 1000 < 1200, so
	 * another pass starts, say at 1500. With no later change, 1500 >= 1200 and the loop ends.
	 */
	Runnable resampleRunnable = new Runnable() {
		public void run() {
			long lastRan = 0;
			// The destination panel's idler runs for the whole loop and is stopped after the last
			// pass.
			dest.startIdler();
			
			while(lastRan==0 || lastRan<lastChangedSettings) {
				lastRan = System.currentTimeMillis();
	
				String[] readable = kit.getReadableFileTypes();
				String[] writeable = kit.getWriteableFileTypes();
				bos.reset();
				// colorTree is null when building the ColorReducer failed in setCanvas.
				if(colorTree!=null) {
					kit.getEditor().setColorTree(colorTree);
				} else {                                    
					System.out.println("Export Dialog has no colorTree");
				}
				ImageToolkitEditor editor = kit.getEditor();
				if(editor!=null) {
					editor.setPreviewMode(true);
					settings = editor.getSettings();
					right.setPaintingPaintable(editor.previewSameAsSource());
				}
				kit.writeImage(canvas, bos, "", settings);
				byte[] bytes = bos.toByteArray();
				int bsize = bytes.length;
				// When the encoder writes nothing to the stream, the editor's calculateFileSize
				// result is shown as the size instead.
				if(bsize==0 && editor!=null) {
					bsize = editor.calculateFileSize();
				}
				dest.updateFileBytes(bsize);
				BufferedImage newimage = null;
				if(bsize > 0) {
					// Decoding uses the toolkit's own reader with its first readable type when it
					// has one; otherwise ImageUtilities decodes with the first writeable type. Any
					// exception leaves newimage null.
					if(readable.length > 0) {
						try {
	                        Image image = kit.createImage(bytes, 0, bytes.length, readable[0]);
		                    newimage = ImageUtilities.createBufferedImage(image);
						} catch(Exception e) {
							ErrorManager.printOnce(e);
						}
					} else {
						try {
							newimage = ImageUtilities.createBufferedImage(bytes, writeable[0]);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
	            // Without a decoded image, bi is cleared to transparent and the unencoded canvas
	            // is painted into it, so the right preview still shows something.
	            if(newimage==null) {
		            Graphics2D g = bi.createGraphics();
	            	g.setComposite(AlphaComposite.Clear);
	            	g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		            canvas.paint(bi.getGraphics(), true);
					g.dispose();
	            } else {
	            	bi = newimage;
	            }
	            right.setImage(bi);
	            // The right preview copies the left's zoom and center, so both panes show the same
	            // region.
	            left.setMagnification("ZOOM TO FIT");
	            right.setMagnification(left.getMagnification());
	            right.setCenter(left.getCenter());
			}
			dest.stopIdler();
			// Clearing the field lets the next runResampleThread call start a fresh thread.
			resampleThread = null;
			
			System.gc();
	   	}
	};
	private void runResampleThread() {
		if(resampleThread == null) {
            resampleThread = new Thread(resampleRunnable);
            resampleThread.start();
		}
	}
		
	/**
	 * Passed to every editor; only editors that support this level are offered in the format list.
	 */
	int level = 0;
	String EXPORTTITLE = Messages.getString("ExportDialog.ExportTitle");
	String FILEFORMAT = Messages.getString("ExportDialog.FormatLabel");
	String EXPORT = Messages.getString("ExportDialog.ExportButton");
	String CANCEL = Messages.getString("ExportDialog.CancelButton");
	JComboBox typeSelector;
	VisualCanvas canvas;                     
	BufferedImage bi;
	ImageToolkit[] toolkits;
	ImageToolkit selectedToolkit;
	FileInformationPanel source, dest;
	JButton exportButton;
	JButton cancelButton;
	/**
	 * Default size of both previews; export shrinks it when the dialog would not fit the screen.
	 */
	Dimension previewDim = new Dimension(300, 300);
	ColorReducer colorReducer;
	/**
	 * Rebuilt from the rendered canvas in setCanvas, and null when the ColorReducer cannot be
	 * built.
	 */
	ColorTree colorTree = new ColorTree();
	/**
	 * For buttons the source is replaced by their Action, so the tool buttons compare equal to the
	 * action objects. Export and Cancel are therefore matched on e.getSource(). Both store a
	 * result and hide the dialog, which returns the modal setVisible call in export.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if(source instanceof AbstractButton) {
				source = ((AbstractButton)source).getAction();
			}
			if(source == actions.magnifyTool) {
				handButton.setSelected(false);
				magnifyButton.setSelected(true);
				left.setMode(ScrollablePaintable.ZOOM_IN_MODE);
				right.setMode(BufferedImagePanel.ZOOM_IN_MODE);	
			} else if(source == actions.handTool) {
				handButton.setSelected(true);
				magnifyButton.setSelected(false);
				left.setMode(ScrollablePaintable.MOVE_MODE);
				right.setMode(BufferedImagePanel.MOVE_MODE);	
			} else if(e.getSource()==exportButton) {
				setResult(EXPORTTED);
				setVisible(false);
			} else if(e.getSource()==cancelButton) {
				setResult(CANCELLED);
				setVisible(false);
			} else {
				System.out.println(e);
			}
		}
	};
	ExportDialogActions actions = new ExportDialogActions(true, actionListener);
	String defaultExportType = null;
	ToolbarButton handButton;
	ToolbarButton magnifyButton;
	
	/**
	 * Creates the hand and magnify buttons and stores them in the owner's fields, so it must run
	 * before anything uses those fields. Both start selected, and the dialog constructor then
	 * deselects magnify.
	 */
	static class VerticalToolbar extends Toolbar {
		final ExportDialog owner;
		
		public VerticalToolbar(ExportDialog dialog) {
			super(SwingConstants.VERTICAL);
			this.owner = dialog;
			owner.handButton = owner.actions.makeToolbarButton(owner.actions.handTool, true, true); 
			owner.magnifyButton = owner.actions.makeToolbarButton(owner.actions.magnifyTool, true, true); 
			this.add(owner.handButton);
			this.add(owner.magnifyButton);
			owner.magnifyButton.setSelected(true);
			owner.handButton.setSelected(true);
		}
	}
	
	/**
	 * Above zero while the constructor selects a format itself, so the item listener neither saves
	 * the choice nor calls updateEditor a second time.
	 */
	int adjustingControls = 0;
	public ExportDialog(Frame parent, VisualCanvas canvas, int level) {
		super(parent);
		this.setTitle(EXPORTTITLE);
		this.setModal(true);
		this.level = level;
		// Must run first: it creates bi, which the right panel and the original-size display need.
		// left and right are still null here, so setCanvas skips them.
		setCanvas(canvas);
		panel = new JPanel();
		toolbar = new VerticalToolbar(this);
		left = new ScrollablePaintable(canvas);
		right = new BufferedImagePanel(bi);
		right.setPaintable(canvas);
		left.setScrollbarVisible(false);
		right.setScrollbarVisible(false);
		left.setContentInsets(new Insets(0, 0, 0, 0));
		right.setContentInsets(new Insets(0, 0, 0, 0));
		left.setPreferredSize(previewDim);
		right.setPreferredSize(previewDim);
		editingPanel = new SimpleEditingPanel(this);
		typeSelector = new JComboBox();
		// Only toolkits with an editor that supports the level are listed; if several editors are
		// preferred encoders, the last one becomes the default.
		toolkits = ImageUtilities.getEditableToolkits();
		Vector types = new Vector();
		for(int i = 0; i<toolkits.length; i++) {
			ImageToolkitEditor editor = toolkits[i].getEditor();
			if(editor!=null && editor.supportsLevel(level)) {
				String title = editor.getTitle();
				types.add(title);
				editor.setLevel(level);
				editor.addPropertyChangeListener(listener);
				editor.setPaintable(canvas);
				if(editor.preferredEncoder()) {
					defaultExportType = title;
				}
			}
		}
		// Titles are sorted alphabetically before they fill the combo box.
		Collections.sort(types);
		for(int i = 0; i < types.size(); i++) {
			typeSelector.addItem(types.get(i));
		}
		typeSelector.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if(adjustingControls>0) return ;
				
				String type = (String) typeSelector.getSelectedItem();
				// Stores the chosen format title in roaming preferences; the constructor reads it
				// back as the initial choice.
				PreferenceManager.roaming.setString("exportdialog.toolkitindex", type);
				updateEditor(type);
			}
		});
		typeSelector.setToolTipText(Messages.getString("ExportDialog.TypePulldownTip"));
		source = new FileInformationPanel(Messages.getString("ExportDialog.OriginalLabel"), null);
		// The original size counts three bytes per pixel; for example a 400 by 300 canvas shows
		// 360000 bytes.
		source.updateFileBytes(bi.getWidth()*bi.getHeight()*3);
		dest = new FileInformationPanel(Messages.getString("ExportDialog.DestinationLabel"), null);
		dest.showDownloadInfo(true);
		dual = new DualScrollablePreview(left, right, source, dest);
		dual.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent arg0) {
			}
		});
		exportButton = new JButton(EXPORT);
		exportButton.setDefaultCapable(true);
		// Pressing Enter triggers Export.
		this.getRootPane().setDefaultButton(exportButton);
		cancelButton = new JButton(CANCEL);
		exportButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		exportButton.setToolTipText(Messages.getString("ExportDialog.ExportButtonTip"));
		cancelButton.setToolTipText(Messages.getString("ExportDialog.CancelButtonTip"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// Tool buttons
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.VERTICAL;
		// Grid: column 0 holds the toolbar, columns 1 and 2 the previews, and columns 3 and 4 the
		// format row, editing panel and buttons in rows 0 to 2.
		gbc.gridheight = 3;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 5, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty=1;
		panel.add(toolbar, gbc);

		// Previews and file information
		gbc.insets = new Insets(10, 10, 5, 10);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 3;
		gbc.gridwidth = 2;
		gbc.gridx = 1;
		gbc.weightx=1;
		panel.add(dual, gbc);
		gbc.insets = new Insets(10, 0, 0, 10);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 3;
		gbc.gridheight = 1; 
		gbc.gridwidth = 1;
		gbc.gridy = 0;
		gbc.weighty=0;
		gbc.weightx=0;
		panel.add(new JLabel(FILEFORMAT), gbc);
		gbc.gridx = 4;
		gbc.weightx=1;
		panel.add(typeSelector, gbc);
		gbc.insets = new Insets(10, 0, 10, 10);
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 3;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridy = 1;
		gbc.weighty=1;
		panel.add(editingPanel, gbc);
		
		// Export and cancel buttons
		JPanel p2 = new JPanel();
		p2.setLayout(new GridLayout(0, 2));
		p2.add(cancelButton);
		p2.add(exportButton);
		gbc.gridy = 2;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(p2, gbc);
		getContentPane().add(panel);
		pack();
		pack();
		adjustingControls++;
		// Uses the saved title, else the preferred encoder's title; when both are null the first
		// listed format is chosen.
		Object obj = PreferenceManager.roaming.getString("exportdialog.toolkitindex", defaultExportType);
		if(obj==null) {
			obj = typeSelector.getItemAt(0);
		}
		typeSelector.setSelectedItem(obj);
		// Called directly because the item listener returns early while adjustingControls is
		// raised.
		updateEditor((String)obj);
		// Leaves the hand tool as the only selected tool.
		magnifyButton.setSelected(false);
		adjustingControls--;
	}
	
	/**
	 * Stores the canvas and throws NullPointerException when it is null. It paints the canvas into
	 * a new ARGB image bi and rebuilds the color tree from it. When export reuses a dialog, this
	 * also points both previews at the new canvas.
	 */
	protected void setCanvas(VisualCanvas canvas) {
		this.canvas = canvas;
		if(canvas==null) {
			throw new NullPointerException(Messages.getString("ExportDialog.ExportErrorNoCanvas"));
		}
		if(canvas!=null) {
			bi = ImageUtilities.createBufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			Graphics g = bi.getGraphics();
			canvas.paint(g, true);  
			g.dispose();
		}
		colorTree = new ColorTree();
		try {
			colorReducer = new ColorReducer(bi, colorTree);
		} catch(Exception e) {
			// A failed ColorReducer leaves colorTree null, and the resample pass then skips giving
			// it to the editor.
			colorTree = null;
		}
		if(left!=null) {
			left.setPaintable(canvas);
		}
		if(right!=null) {
			right.setPaintable(canvas);
		}
		if(exportButton!=null) {
			exportButton.setDefaultCapable(true);
			this.getRootPane().setDefaultButton(exportButton);
		}
	}
	
	/**
	 * Every editor must be an AbstractToolkitEditor and an Editor, or the casts throw. Each editor
	 * gets the chosen type. Editors whose shouldShow is true have their card shown, become the
	 * selected toolkit and start a resample. If several show, the last one wins, and the others'
	 * cards are hidden.
	 */
	private void updateEditor(String type) {
		for(int i = 0; i<toolkits.length; i++) {
			ImageToolkitEditor editor = toolkits[i].getEditor();
			if(editor!=null) {
				((AbstractToolkitEditor)editor).setFileType(type);
				if(((Editor)editor).shouldShow()) {
					editingPanel.setPanel(((Editor)editor).getPanel(), editor.getTitle());
					((Editor)editor).updatePanel();
					selectedToolkit = editor.getToolkit();
					kit = selectedToolkit;
					settings = "";
					if(selectedToolkit.getEditor()!=null) {
						settings = selectedToolkit.getEditor().getSettings();
					}
					lastChangedSettings = System.currentTimeMillis();
					runResampleThread();
				} else {
					editingPanel.hidePanel(((Editor)editor).getPanel(), editor.getTitle());
				}
			}
		}
	}
	
	/**
	 * Set to CANCELLED by export before each showing; only the Export button sets EXPORTTED.
	 */
	int RESULT = 0;
	public static final int EXPORTTED = 1;
	public static final int CANCELLED = 2;
	public int getResult() {
		return RESULT;
	}
	public void setResult(int result) {
		this.RESULT = result;
	}
	
	public ImageToolkit getImageToolkit() {
		return selectedToolkit;
	}
	
	JPanel panel;
	VerticalToolbar toolbar;
	ScrollablePaintable left;
	BufferedImagePanel right;
	DualScrollablePreview dual;
	SimpleEditingPanel editingPanel;
	/**
	 * Settings area with a card layout keyed by editor title; each title's panel is added and
	 * tinted only the first time it is seen.
	 */
	static class SimpleEditingPanel extends JPanel {
		CardLayout cardLayout;
		JPanel cards;              
		Vector addedCards;
		RoundedBorder roundedBorder;
		Color bkgnd;
		final ExportDialog owner;
		
		SimpleEditingPanel(ExportDialog dialog) {
			this.owner = dialog;
			
			cardLayout = new CardLayout();
			cards = new JPanel(cardLayout);
			addedCards = new Vector();
			this.setBorder(roundedBorder);
			bkgnd = MiscAWT.getDarkenedBackgroundColor();
			roundedBorder = new RoundedBorder(bkgnd);
			MiscAWT.tintPanel(this, bkgnd);
			this.setBackground(UIManager.getColor("Panel.background"));
			this.setBorder(roundedBorder);
			// Width is fixed at 200, while the height comes from the panel's preferred size before
			// its card holder is added.
			Dimension d = this.getPreferredSize();
			d.width = 200;
			this.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTH;
			c.gridx=0;
			c.gridy=0;
			c.weightx=1;
			c.weighty=1;
			c.fill = GridBagConstraints.BOTH;
			this.add(cards, c);
			this.setPreferredSize(d);
		}
		/**
		 * current is the last panel shown; def stands in for editors that have no panel.
		 */
		JPanel current;
		JPanel def = new JPanel();
		/**
		 * Hides the previous panel before the card for this title is shown, so only one settings
		 * panel is visible.
		 */
		public void setPanel(JPanel p, String title) {
			if(p==null) {
				p = def;
			}
			if(!addedCards.contains(title)) {
				addedCards.add(title);
				cards.add(p, title);
				MiscAWT.tintPanel(p, bkgnd);
			}
			if(current!=null) {
				current.setVisible(false);
			}
			p.setVisible(true);
			cardLayout.show(cards, title);
			current = p;
		}
		/**
		 * Registers the card like setPanel but only hides it, leaving the current card unchanged.
		 */
		public void hidePanel(JPanel p, String title) {
			if(p==null) {
				p = def;
			}
			if(!addedCards.contains(title)) {
				addedCards.add(title);
				cards.add(p, title);
				MiscAWT.tintPanel(p, bkgnd);
			}
			p.setVisible(false);
		}
	}

	/**
	 * Turns a toolkit's percent progress into the monitor's range and ends the monitor on finish
	 * or abort.
	 */
	class ExportProgressListener implements ProgressListener {
		FeedbackMonitor monitor;
		ExportProgressListener(FeedbackMonitor monitor) {
			this.monitor = monitor;
		}
		
		public void setStarted() {
			monitor.clearStatus();
		}
		
		public void setProgressLevel(int progress) {
			int max = monitor.getMaximum();
			// Scales a percentage to the monitor's maximum; with a maximum of 100, 40 percent
			// gives 40, and with 1000 it gives 400.
			monitor.setProgress((int)(max*(progress*0.01)));
			Thread.yield();
		}
		
		public void setFinished() {
			int max = monitor.getMaximum();
			monitor.setProgress(max);
			Thread.yield();
			monitor.finish();
		}
		
		public void setAbort() {
			monitor.cancel();
		}
		
		/**
		 * The reason is ignored; the monitor is cancelled as in the form without a reason.
		 */
		public void setAbort(String reason) {
			monitor.cancel();
		}
	}
}
