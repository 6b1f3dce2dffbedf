/*
 * Shows one spectrometer in a Swing panel: a chart of intensity against wavelength, a read-only
 * field with the value at the default wavelength, and a toggle button for the strobe. initialize,
 * fillOut and clear override DevicePanel methods. fillOut pulls its data from the device with the
 * panel's default read mode, so a cache mode shows the spectrometer's cached spectrum without a
 * new read. The button writes the strobe state to the device, and fillOut reads that state back to
 * set the button.
 */
package org.renveno.dev.misc;

import fr.esrf.tangoatk.widget.util.chart.JLChart;
import fr.esrf.tangoatk.widget.util.chart.JLDataView;

import java.awt.Color;

import org.renveno.ctrl.DevicePanel;
import org.renveno.data.DataTools;
import org.renveno.gui.GUITools;

  public class OceanOpticsSpectrometerPanel extends DevicePanel
  {
    /**
     * Created in the constructor after initComponents, because it is added to pnSpectrum, which
     * initComponents creates.
     */
    protected final JLChart             chart;
    /**
     * The single data series, drawn against the Y1 axis; fillOut replaces its data and reset
     * empties it.
     */
    protected final JLDataView          spectro = new JLDataView();
    
    private javax.swing.JToggleButton btStrobe;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel pnSpectrum;
    private javax.swing.JTextField txtValue;

    public OceanOpticsSpectrometerPanel()
  {
    initComponents();
    
    chart = new JLChart();
    
    // The generated GroupLayout of pnSpectrum is replaced so the chart fills the whole panel.
    pnSpectrum.setLayout(new java.awt.BorderLayout());
    pnSpectrum.add(chart, java.awt.BorderLayout.CENTER);
    
    final Color chart_background = GUITools.getLookAndFeelControlBackgroundColor();
    chart.setBackground(chart_background);
    chart.setChartBackground(chart_background);
    
    // Chart 1
    // --------------------------------------

    chart.setLabelPlacement(4);
    chart.setLabelVisible(false);

    chart.getY1Axis().setAxeName("");
    chart.getY1Axis().setGridVisible(true);
    chart.getY1Axis().setSubGridVisible(true);
    chart.getY1Axis().setMinimum(0.0);
    // The Y1 axis is fixed from 0 to 65535 counts rather than autoscaled, while the X axis below
    // autoscales to the wavelength range.
    chart.getY1Axis().setMaximum(65535.0);

    chart.getXAxis().setAutoScale(true);
    chart.getXAxis().setName("Wavelenght(nm)");
    chart.getXAxis().setGridVisible(true);
    chart.getXAxis().setSubGridVisible(true);
    chart.getXAxis().setAnnotation(2);
    chart.getXAxis().setLabelFormat(0);

    // insert views into the chart axe objects
    spectro.setMarkerColor(Color.BLUE);
    
    spectro.setMarkerSize(1);
    spectro.setMarker(0);
    spectro.setStyle(0);
    spectro.setColor(Color.BLUE);
    spectro.setName("Intensity");
    spectro.setUnit("counts");

    chart.getY1Axis().addDataView(spectro);
  }
  
  //---------------------------------------------------------------
  
  @Override
  protected void initialize()
  {
    // Starts with an empty series until fillOut supplies data.
    spectro.reset();
  }
  

  //---------------------------------------------------------------
  
  @Override
  protected void fillOut()
  {
    OceanOpticsSpectrometer dev;

    // If the device cannot be obtained or is not an OceanOpticsSpectrometer, the panel is cleared
    // instead.
    try {dev = (OceanOpticsSpectrometer)getDevice();} catch(Exception ex) { clear(); return; }
    
    try
    {
      // Shows getValue with two decimals, which is the intensity at the device's default
      // wavelength.
      txtValue.setText(DataTools.convertDoubleToString(dev.getValue(getDefaultReadMode()), 2));
      
      // A failure in either read clears the whole panel and skips the chart.
      boolean strobe = dev.isStrobeEnabled();
      setStrobeButton(strobe);
    }
    catch(Exception ex) { clear(); return; }
    
    try
    {
      // Wavelengths give x and the spectrum gives y, index-aligned. A failure here empties only
      // the chart and leaves the value and strobe button as set above.
      double[] x = dev.getWavelenghts();
      double[] y = dev.getSpectrum(getDefaultReadMode());
      spectro.setData(x, y);
      
      chart.repaint();
    }
    catch(Exception ex)
    { spectro.reset(); chart.repaint(); }
  }
  
  //---------------------------------------------------------------
  
  @Override
  public void clear()
  {
    spectro.reset();
    // Leaving zoom makes the next data show at the normal scale.
    if( chart.isZoomed() ){ chart.exitZoom(); }
    
    txtValue.setText("");
    // The button goes back to unselected, the same as a disabled strobe.
    setStrobeButton(false);
  }  
  
  /**
   * Keeps selection and caption together: selected means the strobe is on, and the button then
   * offers to disable it.
   */
  private void setStrobeButton(boolean state)
  {
    btStrobe.setSelected(state);
    btStrobe.setText(state ? "Disable Strobe" : "Enable Strobe");
  }
     
  /**
   * Builds the widgets and a GroupLayout: the spectrum panel fills the top, with the strobe
   * button, label and value field in one row below.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
        pnSpectrum = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        txtValue = new javax.swing.JTextField();
        btStrobe = new javax.swing.JToggleButton();

        setVerifyInputWhenFocusTarget(false);
        javax.swing.GroupLayout pnSpectrumLayout = new javax.swing.GroupLayout(pnSpectrum);
        pnSpectrum.setLayout(pnSpectrumLayout);
        pnSpectrumLayout.setHorizontalGroup(
            pnSpectrumLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 325, Short.MAX_VALUE)
        );
        pnSpectrumLayout.setVerticalGroup(
            pnSpectrumLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 262, Short.MAX_VALUE)
        );

        jLabel2.setText("Value at wavelenght:");

        // Read-only, because the field only displays fillOut's result.
        txtValue.setEditable(false);
        txtValue.setHorizontalAlignment(javax.swing.JTextField.CENTER);

        btStrobe.setText("Enable Strobe");
        btStrobe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btStrobeActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btStrobe, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtValue, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addComponent(pnSpectrum, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pnSpectrum, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtValue, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btStrobe))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    private void btStrobeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btStrobeActionPerformed
      try
      {
        OceanOpticsSpectrometer dev = (OceanOpticsSpectrometer)getDevice();
        // isSelected already holds the toggled state, so that is the state requested. On failure
        // the button keeps it until fillOut reads isStrobeEnabled and calls setStrobeButton again.
        dev.setStrobeEnabled(btStrobe.isSelected());
      }
      catch(Exception ex)
      { onException(ex ,false, true); }
    }//GEN-LAST:event_btStrobeActionPerformed

  }
