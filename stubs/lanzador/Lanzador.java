/*
 * Stand-in for the browser's applet host: creates the applet, puts it in a window, shows it and
 * calls init().
 */
package lanzador;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.selnelor.batch.ClAdmBatch;

public class Lanzador {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClAdmBatch applet = new ClAdmBatch();
				JFrame ventana = new JFrame("Administración de procesos batch");
				ventana.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				ventana.getContentPane().add(applet);
				ventana.setSize(1100, 700);
				ventana.setVisible(true);
				applet.init();
			}
		});
	}
}
