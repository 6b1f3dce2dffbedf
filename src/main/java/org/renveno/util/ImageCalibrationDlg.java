/*
 * Runs a dialog that calibrates how motor travel maps to image pixels. The user drives a
 * horizontal and a vertical motor until a visible mark lines up with each of four yellow guide
 * lines drawn over the live image. Each mark button records the current motor position, and
 * update() divides the recorded travel by the known pixel distance between the guides. configure()
 * must run before the dialog is used, since it binds the motors and sets the pixel distances.
 * Closing the window removes the guide overlays, and Apply hands both scales to the listener.
 */
package org.renveno.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.renveno.BaseException;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.MotorPanel;
import org.renveno.data.DataTools;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.ImagingException;
import org.renveno.imaging.Pen;
import org.renveno.imaging.ROI;

/**
 * Holds the four captured motor positions, the two resulting scales and the overlays it draws. All
 * of them are reset to NaN or null and redrawn through initialize(), configure() and update().
 */
public class ImageCalibrationDlg extends JDialog {

    /**
     * Captured motor positions in motor units; NaN means the matching mark has not been recorded
     * since the last initialize().
     */
    private double mLeft = Double.NaN;
    private double mRight = Double.NaN;
    private double mTop = Double.NaN;
    private double mBottom = Double.NaN;
    /**
     * Motor units per image pixel, rounded to six decimals; NaN until both positions on that axis
     * are captured and differ.
     */
    private double mHorizontalScale = Double.NaN;
    private double mVerticalScale = Double.NaN;
    
    /**
     * Viewer whose overlay manager receives the guide lines; it is kept so onWindowClosing() can
     * remove them from the same viewer later.
     */
    ImageViewer mImageViewer = null;
    /**
     * The four guide lines currently shown, or null once they have been removed, so a second
     * removal does nothing.
     */
    ImageOverlay[] mOverlays = null;
    
    /**
     * Pixel distance between the left and right guides (width) and between the top and bottom
     * guides (height), set by configure(); these are the divisors in update().
     */
    private double mPixelWidth = Double.NaN;
    private double mPixelHeight = Double.NaN;
    
    /**
     * Receives the final scales from onApply(); main() passes null here.
     */
    private final ImageCalibrationDlgListener mListener;
    
    /**
     * Callback for the owner of the dialog, fired only when Apply is pressed, with the horizontal
     * and vertical scales as last computed.
     */
    public interface ImageCalibrationDlgListener {
        void onFinishedCalibration(double horizontal_scale, double vertical_scale);
    }
    
    /** Creates new form ImageCalibrationDlg */
    public ImageCalibrationDlg(Frame parent, boolean modal, ImageCalibrationDlgListener listener) {
        // Apply starts disabled because no scale exists yet; update() enables it later.
        super(parent, modal);
        initComponents();
        btApply.setEnabled(false);
        mListener = listener;
        // Removes the guide overlays when the user closes the window with its close control, so
        // the lines do not stay on the viewer after the dialog is gone.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onWindowClosing();
            }
        });
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds two matching sections, horizontal above vertical, each with a motor panel, two
        // mark buttons and read-only fields for both positions and the scale, plus an Apply button
        // at the lower right.
        jPanel1 = new JPanel();
        pnVertical = new JPanel();
        txtScaleVertical = new JTextField();
        jLabel4 = new JLabel();
        jLabel6 = new JLabel();
        mpVertical = new MotorPanel();
        txtTop = new JTextField();
        jLabel3 = new JLabel();
        txtBottom = new JTextField();
        btBottom = new JButton();
        btTop = new JButton();
        pnHorizontal = new JPanel();
        txtScaleHorizontal = new JTextField();
        btRight = new JButton();
        txtRight = new JTextField();
        btLeft = new JButton();
        jLabel2 = new JLabel();
        mpHorizontal = new MotorPanel();
        jLabel1 = new JLabel();
        txtLeft = new JTextField();
        jLabel5 = new JLabel();
        btApply = new JButton();

        // Disposing on close still fires windowClosing first, so the overlay cleanup in the
        // constructor's listener runs before the dialog goes away.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Image Calibration");
        setName("Form"); // NOI18N
        setResizable(false);

        jPanel1.setName("jPanel1"); // NOI18N

        pnVertical.setName("pnVertical"); // NOI18N

        // The result fields are read-only; only update() writes to them.
        txtScaleVertical.setEditable(false);
        txtScaleVertical.setName("txtScaleVertical"); // NOI18N

        jLabel4.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel4.setText("Bottom Position:");
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel6.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel6.setText("Scale:");
        jLabel6.setName("jLabel6"); // NOI18N

        mpVertical.setName("mpVertical"); // NOI18N
        // The motor panels are shown without their own buttons or position readout; the captured
        // positions appear in the text fields.
        mpVertical.setShowButtons(false);
        mpVertical.setShowPosition(false);

        txtTop.setEditable(false);
        txtTop.setName("txtTop"); // NOI18N

        jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel3.setText("Top Position:");
        jLabel3.setName("jLabel3"); // NOI18N

        txtBottom.setEditable(false);
        txtBottom.setName("txtBottom"); // NOI18N

        btBottom.setText("On Bottom Mark");
        btBottom.setName("btBottom"); // NOI18N
        btBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btBottomActionPerformed(evt);
            }
        });

        btTop.setText("On Top Mark");
        btTop.setName("btTop"); // NOI18N
        btTop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btTopActionPerformed(evt);
            }
        });

        // Vertical section layout: motor panel with the two mark buttons underneath on the left,
        // and label/field rows for top, bottom and scale on the right.
        GroupLayout pnVerticalLayout = new GroupLayout(pnVertical);
        pnVertical.setLayout(pnVerticalLayout);
        pnVerticalLayout.setHorizontalGroup(
            pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnVerticalLayout.createSequentialGroup()
                .addGroup(pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(mpVertical, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(pnVerticalLayout.createSequentialGroup()
                        .addComponent(btBottom)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btTop)))
                .addGap(18, 18, 18)
                .addGroup(pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnVerticalLayout.createSequentialGroup()
                        .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtScaleVertical, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnVerticalLayout.createSequentialGroup()
                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtTop, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnVerticalLayout.createSequentialGroup()
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtBottom, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))))
        );
        // Gives the bottom and top buttons the same width.
        pnVerticalLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btBottom, btTop});

        // The vertical group puts the top button under the motor panel and anchors the bottom
        // button to the section's lower edge.
        pnVerticalLayout.setVerticalGroup(
            pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnVerticalLayout.createSequentialGroup()
                .addGroup(pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnVerticalLayout.createSequentialGroup()
                        .addComponent(mpVertical, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btTop))
                    .addGroup(pnVerticalLayout.createSequentialGroup()
                        .addGroup(pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(txtTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel4)
                            .addComponent(txtBottom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnVerticalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel6)
                            .addComponent(txtScaleVertical, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(GroupLayout.Alignment.TRAILING, pnVerticalLayout.createSequentialGroup()
                .addContainerGap(71, Short.MAX_VALUE)
                .addComponent(btBottom)
                .addContainerGap())
        );

        pnHorizontal.setName("pnHorizontal"); // NOI18N

        txtScaleHorizontal.setEditable(false);
        txtScaleHorizontal.setName("txtScaleHorizontal"); // NOI18N

        btRight.setText("On Right Mark");
        btRight.setName("btRight"); // NOI18N
        btRight.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btRightActionPerformed(evt);
            }
        });

        txtRight.setEditable(false);
        txtRight.setName("txtRight"); // NOI18N

        btLeft.setText("On Left Mark");
        btLeft.setName("btLeft"); // NOI18N
        btLeft.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btLeftActionPerformed(evt);
            }
        });

        jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel2.setText("Right Position:");
        jLabel2.setName("jLabel2"); // NOI18N

        mpHorizontal.setName("mpHorizontal"); // NOI18N
        // Same reduced motor panel setup as the vertical one.
        mpHorizontal.setShowButtons(false);
        mpHorizontal.setShowPosition(false);

        jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel1.setText("Left Position:");
        jLabel1.setName("jLabel1"); // NOI18N

        txtLeft.setEditable(false);
        txtLeft.setName("txtLeft"); // NOI18N

        jLabel5.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel5.setText("Scale:");
        jLabel5.setName("jLabel5"); // NOI18N

        GroupLayout pnHorizontalLayout = new GroupLayout(pnHorizontal);
        pnHorizontal.setLayout(pnHorizontalLayout);
        // Horizontal section layout, built like the vertical one, with the left and right buttons
        // side by side under the motor panel.
        pnHorizontalLayout.setHorizontalGroup(
            pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnHorizontalLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(pnHorizontalLayout.createSequentialGroup()
                        .addComponent(btLeft)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btRight))
                    .addComponent(mpHorizontal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnHorizontalLayout.createSequentialGroup()
                        .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtScaleHorizontal, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnHorizontalLayout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtLeft, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnHorizontalLayout.createSequentialGroup()
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtRight, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnHorizontalLayout.setVerticalGroup(
            pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnHorizontalLayout.createSequentialGroup()
                .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnHorizontalLayout.createSequentialGroup()
                        .addComponent(mpHorizontal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(btLeft)
                            .addComponent(btRight)))
                    .addGroup(pnHorizontalLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(txtLeft, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel2)
                            .addComponent(txtRight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnHorizontalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(txtScaleHorizontal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Apply forwards to onApply(), which calls the listener.
        btApply.setText("Apply");
        btApply.setName("btApply"); // NOI18N
        btApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btApplyActionPerformed(evt);
            }
        });

        // Outer panel stacks the horizontal section, then the vertical section, then Apply aligned
        // to the right edge.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(pnVertical, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(pnHorizontal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(btApply, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnHorizontal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pnVertical, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btApply)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The content pane holds only the outer panel at its preferred size, and the dialog is not
        // resizable.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        // Sizes the dialog to the preferred sizes of its contents.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    /**
     * The button handlers below only delegate to the public on* methods, so the same actions can
     * also be started from code.
     */
    private void btLeftActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btLeftActionPerformed
        onLeft();
    }//GEN-LAST:event_btLeftActionPerformed

    private void btRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btRightActionPerformed
        onRight();
    }//GEN-LAST:event_btRightActionPerformed

    private void btBottomActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btBottomActionPerformed
        onBottom();
    }//GEN-LAST:event_btBottomActionPerformed

    private void btTopActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btTopActionPerformed
        onTop();
    }//GEN-LAST:event_btTopActionPerformed

    private void btApplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btApplyActionPerformed
        onApply();
    }//GEN-LAST:event_btApplyActionPerformed

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Shows the dialog on the event thread with a throwaway frame and no listener, and exits
        // the process when it is closed. No motors or viewer are configured on this path.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ImageCalibrationDlg dialog = new ImageCalibrationDlg(new JFrame(), true, null);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Exits the whole process, because this dialog is the only window in the
                        // standalone run.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btApply;
    private JButton btBottom;
    private JButton btLeft;
    private JButton btRight;
    private JButton btTop;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JPanel jPanel1;
    private MotorPanel mpHorizontal;
    private MotorPanel mpVertical;
    private JPanel pnHorizontal;
    private JPanel pnVertical;
    private JTextField txtBottom;
    private JTextField txtLeft;
    private JTextField txtRight;
    private JTextField txtScaleHorizontal;
    private JTextField txtScaleVertical;
    private JTextField txtTop;
    // End of variables declaration//GEN-END:variables

    public void configure(ImageViewer image_viewer, Motor motor_horizontal, Motor motor_vertical) throws ImagingException {
        // Binds each motor panel to its motor, so the mark buttons read positions from these
        // motors.
        mpHorizontal.configure(motor_horizontal);
        mpVertical.configure(motor_vertical);
        
        // Sets both motor panels to the same timer interval of 100.
        mpHorizontal.setTimerInterval(100);
        mpVertical.setTimerInterval(100);
        
        // Clears any positions and scales from an earlier calibration before the new pixel
        // distances are set.
        initialize();
        
        Pen overlays_pen = new Pen(Color.YELLOW);
        
        // Removes the overlays from the previous configure() before mImageViewer is replaced;
        // otherwise the old lines would stay on the old viewer with nothing left pointing at them.
        onWindowClosing();
        
        mImageViewer = image_viewer;
        // The guide lines are placed relative to the viewer's current image rectangle.
        ROI image_rect = mImageViewer.getCurrentImageRect();
        
        // Each guide sits 60 pixels inside its image edge, and each line stops 40 pixels short of
        // the two guides it would cross, so the four lines never meet at the corners.
        int border_distance = 60;
        int intersect_distance = 40;
        
        // Example: an image rect from xmin 0 to xmax 640 and ymin 0 to ymax 480 gives guides at x
        // 60 and 580 and y 60 and 420, which is 520 by 360 pixels.
        int left = image_rect.xmin + border_distance;
        int right = image_rect.xmax - border_distance;
        int top = image_rect.ymin + border_distance;
        int bottom = image_rect.ymax - border_distance;
        
        // These differences are the exact pixel spans that the captured motor travel is divided by
        // in update().
        mPixelWidth = right - left;
        mPixelHeight = bottom - top;
        
        // If an image is 120 pixels or smaller on either axis, the guides would meet or cross, so
        // configuration fails before any overlay is added.
        if ((mPixelWidth <= 0) || (mPixelHeight <= 0))
            throw new ImagingException("Bad image");
        
        // Two vertical guides at the left and right x positions, spanning from top + 40 to bottom
        // - 40.
        ImageOverlay o1 = new ImageOverlay.Line(new Point(left, top + intersect_distance), new Point(left, bottom - intersect_distance), overlays_pen);
        ImageOverlay o2 = new ImageOverlay.Line(new Point(right, top + intersect_distance), new Point(right, bottom - intersect_distance), overlays_pen);
        // Two horizontal guides at the top and bottom y positions, spanning from left + 40 to
        // right - 40.
        ImageOverlay o3 = new ImageOverlay.Line(new Point(left + intersect_distance, top), new Point(right - intersect_distance, top), overlays_pen);
        ImageOverlay o4 = new ImageOverlay.Line(new Point(left + intersect_distance, bottom), new Point(right - intersect_distance, bottom), overlays_pen);

        mOverlays = new ImageOverlay[] {o1, o2, o3, o4};
        
        // The same array is kept in mOverlays so the same set can be removed later.
        mImageViewer.getOverlayManager().add(mOverlays);
    }
    
    /**
     * Removes the guide lines if a viewer and overlays exist. It is called from the close listener
     * and at the start of configure(), and clearing mOverlays makes repeated calls harmless.
     */
    private void onWindowClosing() {
        if ((mImageViewer != null) && (mOverlays != null)) {
            mImageViewer.getOverlayManager().remove(mOverlays);
            mOverlays = null;
        }
    }
    
    /**
     * Resets all four positions and both scales, then refreshes the fields, which empties them and
     * disables Apply.
     */
    public void initialize() {
        mLeft = Double.NaN;
        mRight = Double.NaN;
        mTop = Double.NaN;
        mBottom = Double.NaN;
        
        mHorizontalScale = Double.NaN;
        mVerticalScale = Double.NaN;
        
        // Exceptions from update() are dropped here so a reset cannot fail; at this point every
        // value is NaN, so no motor position strings are requested.
        try {
            update();
        } catch (Exception ex) { }
    }
    
    /**
     * Applies the same scale factor to both motor panels.
     */
    public void setScaleFactor(double scale_factor) {
        mpHorizontal.setScaleFactor(scale_factor);
        mpVertical.setScaleFactor(scale_factor);
    }
    
    /**
     * Each mark action stores the live position of the relevant motor and recomputes. Marks can be
     * captured in any order and re-captured, and the latest value replaces the earlier one.
     */
    public void onLeft() {
        try {
            // Left and right both read the horizontal motor; top and bottom read the vertical
            // motor.
            mLeft = mpHorizontal.getMotor().getPosition();
            update();
        } catch(Exception ex) {
            onException(ex);
        }
    }

    public void onRight() {
        try {
            mRight = mpHorizontal.getMotor().getPosition();
            update();
        } catch(Exception ex) {
            onException(ex);
        }
    }

    public void onTop() {
        try {
            mTop = mpVertical.getMotor().getPosition();
            update();
        } catch(Exception ex) {
            onException(ex);
        }
    }

    public void onBottom() {
        try {
            mBottom = mpVertical.getMotor().getPosition();
            update();
        } catch(Exception ex) {
            onException(ex);
        }
    }

    /**
     * Sends the scales currently stored. The button is only enabled when both are numeric, but
     * this public method can be called at any time and then may send NaN.
     */
    public void onApply() {
        try {
            // Any exception from the listener call, including when no listener was given, is shown
            // by onException() and not passed on.
            mListener.onFinishedCalibration(mHorizontalScale, mVerticalScale);
        } catch(Exception ex) {
            onException(ex);
        }
    }
    
    /**
     * Shows the exception's string form in a modal error box titled with the dialog title.
     */
    private void onException(Exception ex) {
        // The on* methods all report failures this way, so errors do not reach the event thread.
        JOptionPane.showMessageDialog(this, String.valueOf(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Recomputes both scales from the captured positions and writes every field. The Apply button
     * is enabled only when both scales are numbers.
     */
    private void update() throws BaseException {
        // A missing position or two equal positions leave the scale as NaN, which avoids a zero
        // scale. Example: left 10.0 and right 15.2 over 520 pixels gives 5.2 / 520 = 0.01.
        if (Double.isNaN(mLeft) || Double.isNaN(mRight) || (mLeft == mRight))
            mHorizontalScale = Double.NaN;
        else
            mHorizontalScale = DataTools.roundDouble((mRight - mLeft) / mPixelWidth, 6);
        
        // Vertical travel is top minus bottom, unlike the horizontal axis, which is right minus
        // left. Example: top 3.0 and bottom 1.0 over 400 pixels gives 2.0 / 400 = 0.005. If the
        // top reading is below the bottom reading, the scale is negative.
        if (Double.isNaN(mTop) || Double.isNaN(mBottom) || (mTop == mBottom))
            mVerticalScale = Double.NaN;
        else
            mVerticalScale = DataTools.roundDouble((mTop - mBottom) / mPixelHeight, 6);
        
        // Positions are shown in the motor's own format, and an uncaptured position shows an empty
        // field.
        txtLeft.setText(Double.isNaN(mLeft) ? "" : mpHorizontal.getMotor().getPositionStr(mLeft));
        txtRight.setText(Double.isNaN(mRight) ? "" : mpHorizontal.getMotor().getPositionStr(mRight));
        txtTop.setText(Double.isNaN(mTop) ? "" : mpVertical.getMotor().getPositionStr(mTop));
        txtBottom.setText(Double.isNaN(mBottom) ? "" : mpVertical.getMotor().getPositionStr(mBottom));
        
        // Scales are shown as plain numbers, and an empty field means the axis is not yet
        // calibrated.
        txtScaleHorizontal.setText(Double.isNaN(mHorizontalScale) ? "" : String.valueOf(mHorizontalScale));
        txtScaleVertical.setText(Double.isNaN(mVerticalScale) ? "" : String.valueOf(mVerticalScale));
        
        // Apply is enabled only once both axes have a scale, so the user must capture all four
        // marks with distinct values on each axis.
        btApply.setEnabled((!Double.isNaN(mHorizontalScale)) && (!Double.isNaN(mVerticalScale)));
    }
}
