/*
 * Stand-in for the Thinlet XML toolkit, which no registry serves. Swing draws it: each widget of
 * the XML is a Swing component, and choices, items, rows, cells and columns are Thinlet.Item labels
 * kept in the model of their combobox, list or table. Only the members that SiThinlet and the
 * screens' delegates call, under Thinlet's names. Dialogs are internal frames on this desktop, never
 * windows of their own, so everything works headless.
 */
package thinlet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Thinlet extends JDesktopPane {

	// Open dialogs, oldest first
	private ArrayList dialogos = new ArrayList();
	private int capa = MODAL_LAYER.intValue();

	// choice, item, row, cell and column
	public static class Item extends JLabel {
		public String toString() {
			return getText();
		}
	}

	private static class ModeloTabla extends AbstractTableModel implements ListDataListener {
		DefaultComboBoxModel filas = new DefaultComboBoxModel();
		DefaultComboBoxModel columnas = new DefaultComboBoxModel();

		ModeloTabla() {
			filas.addListDataListener(this);
			columnas.addListDataListener(this);
		}

		public int getRowCount() {
			return filas.getSize();
		}

		public int getColumnCount() {
			return columnas.getSize();
		}

		public String getColumnName(int columna) {
			return columnas.getElementAt(columna).toString();
		}

		public Object getValueAt(int fila, int columna) {
			Component[] celdas = ((Item) filas.getElementAt(fila)).getComponents();
			return columna < celdas.length ? celdas[columna].toString() : "";
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}

		public void contentsChanged(ListDataEvent e) {
			if (e.getSource() == columnas) {
				fireTableStructureChanged();
			} else {
				fireTableDataChanged();
			}
		}
	}

	public Object parse(String path) throws IOException {
		InputStream in = getClass().getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("No existe " + path);
		}
		return parse(in);
	}

	public Object parse(InputStream inputstream) throws IOException {
		try {
			return crear(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputstream).getDocumentElement(), new HashMap());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private Object crear(Element elemento, Map grupos) {
		JComponent c = (JComponent) create(elemento.getTagName());
		NamedNodeMap atributos = elemento.getAttributes();
		// Unlike Thinlet, which also takes text attributes such as tooltip and boolean ones such
		// as modal, any attribute not handled by name here goes through Integer.valueOf, so such a
		// value throws NumberFormatException. An action here names only a method without
		// arguments, found with getMethod, where Thinlet also accepts an argument list.
		for (int i = 0; i < atributos.getLength(); i++) {
			String clave = atributos.item(i).getNodeName();
			final String valor = atributos.item(i).getNodeValue();
			if (clave.equals("name") || clave.equals("text")) {
				setString(c, clave, valor);
			} else if (clave.equals("visible") || clave.equals("enabled") || clave.equals("editable")
					|| (clave.equals("selected") && c instanceof AbstractButton)) {
				setBoolean(c, clave, Boolean.valueOf(valor).booleanValue());
			} else if (clave.equals("action")) {
				((AbstractButton) c).addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							Thinlet.this.getClass().getMethod(valor).invoke(Thinlet.this);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			} else if (clave.equals("group")) {
				if (!grupos.containsKey(valor)) {
					grupos.put(valor, new ButtonGroup());
				}
				((ButtonGroup) grupos.get(valor)).add((AbstractButton) c);
			} else {
				// columns, colspan, weightx, weighty, and a combobox's selected index
				c.putClientProperty(clave, Integer.valueOf(valor));
			}
		}
		if (c instanceof JTextField) {
			((JTextField) c).setColumns(entero(c, "columns"));
		}
		for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element hijo = (Element) n;
				if (hijo.getTagName().equals("header")) {
					for (Node m = hijo.getFirstChild(); m != null; m = m.getNextSibling()) {
						if (m instanceof Element) {
							add(getWidget(c, "header"), crear((Element) m, grupos));
						}
					}
				} else {
					add((Object) c, crear(hijo, grupos));
				}
			}
		}
		if (c instanceof JComboBox) {
			Object seleccion = c.getClientProperty("selected");
			setInteger(c, "selected", seleccion == null ? -1 : ((Integer) seleccion).intValue());
		}
		return c;
	}

	private int entero(JComponent c, String clave) {
		Object valor = c.getClientProperty(clave);
		return valor == null ? 0 : ((Integer) valor).intValue();
	}

	/**
	 * Any tag name not handled here, a misspelled one included, gives an Item label, whereas
	 * Thinlet rejects an unknown class name with an IllegalArgumentException.
	 */
	public Object create(String classname) {
		JComponent c;
		if (classname.equals("panel")) {
			c = new JPanel(new GridBagLayout());
		} else if (classname.equals("dialog")) {
			c = new JInternalFrame("", true);
			((JInternalFrame) c).getContentPane().setLayout(new GridBagLayout());
		} else if (classname.equals("label")) {
			c = new JLabel();
		} else if (classname.equals("textfield")) {
			c = new JTextField();
		} else if (classname.equals("button")) {
			c = new JButton();
		} else if (classname.equals("checkbox")) {
			c = new JCheckBox();
		} else if (classname.equals("combobox")) {
			c = new JComboBox(new DefaultComboBoxModel());
		} else if (classname.equals("list")) {
			c = new JList(new DefaultComboBoxModel());
		} else if (classname.equals("table")) {
			c = new JTable(new ModeloTabla());
			((JTable) c).setPreferredScrollableViewportSize(new Dimension(450, 160));
		} else {
			c = new Item();
		}
		c.putClientProperty("clase", classname);
		return c;
	}

	public String getClass(Object component) {
		return (String) ((JComponent) component).getClientProperty("clase");
	}

	/**
	 * The key is ignored: the component must be a JTable and its header is returned, whereas
	 * Thinlet returns the widget stored under the key.
	 */
	public Object getWidget(Object component, String key) {
		return ((JTable) component).getTableHeader();
	}

	private DefaultComboBoxModel modelo(Object component) {
		if (component instanceof JComboBox) {
			return (DefaultComboBoxModel) ((JComboBox) component).getModel();
		}
		if (component instanceof JList) {
			return (DefaultComboBoxModel) ((JList) component).getModel();
		}
		if (component instanceof JTable) {
			return ((ModeloTabla) ((JTable) component).getModel()).filas;
		}
		if (component instanceof JTableHeader) {
			return ((ModeloTabla) ((JTableHeader) component).getTable().getModel()).columnas;
		}
		return null;
	}

	// A panel or a dialog shown on the desktop: a panel fills it, a dialog goes on top of the rest
	public void add(Object component) {
		if (component instanceof JInternalFrame) {
			JInternalFrame dialogo = (JInternalFrame) component;
			dialogos.add(dialogo);
			dialogo.pack();
			super.add(dialogo, new Integer(++capa));
			dialogo.setLocation(Math.max(0, (getWidth() - dialogo.getWidth()) / 2), Math.max(0, (getHeight() - dialogo.getHeight()) / 2));
			dialogo.setVisible(true);
		} else {
			super.add((Component) component, DEFAULT_LAYER);
			((Component) component).setBounds(0, 0, getWidth(), getHeight());
		}
		revalidate();
		repaint();
	}

	public void doLayout() {
		Component[] hijos = getComponents();
		for (int i = 0; i < hijos.length; i++) {
			if (!(hijos[i] instanceof JInternalFrame)) {
				hijos[i].setBounds(0, 0, getWidth(), getHeight());
			}
		}
	}

	// Thinlet's grid: "columns" cells a row (0: all in one row), each child spanning "colspan"
	public void add(Object parent, Object component) {
		DefaultComboBoxModel modelo = modelo(parent);
		if (modelo != null) {
			modelo.addElement(component);
			return;
		}
		JComponent padre = (JComponent) parent;
		JComponent hijo = (JComponent) component;
		if (padre instanceof Item) {
			padre.add(hijo);
			return;
		}
		int columnas = entero(padre, "columns");
		int celda = entero(padre, "celdas");
		GridBagConstraints g = new GridBagConstraints();
		g.gridwidth = Math.max(1, entero(hijo, "colspan"));
		g.gridx = columnas > 0 ? celda % columnas : celda;
		g.gridy = columnas > 0 ? celda / columnas : 0;
		g.weightx = entero(hijo, "weightx");
		g.weighty = entero(hijo, "weighty");
		g.fill = g.weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(2, 2, 2, 2);
		padre.putClientProperty("celdas", new Integer(celda + g.gridwidth));
		Container destino = padre instanceof JInternalFrame ? ((JInternalFrame) padre).getContentPane() : padre;
		destino.add(hijo instanceof JTable || hijo instanceof JList ? new JScrollPane(hijo) : hijo, g);
		padre.revalidate();
	}

	public void remove(Object component) {
		Component c = (Component) component;
		dialogos.remove(c);
		Container padre = c.getParent();
		padre.remove(c);
		padre.repaint();
	}

	public void removeAll(Object component) {
		DefaultComboBoxModel modelo = modelo(component);
		if (modelo != null) {
			modelo.removeAllElements();
		} else {
			((JComponent) component).removeAll();
			((JComponent) component).putClientProperty("celdas", null);
		}
	}

	public Object[] getItems(Object component) {
		DefaultComboBoxModel modelo = modelo(component);
		if (modelo == null) {
			return ((Container) component).getComponents();
		}
		Object[] items = new Object[modelo.getSize()];
		for (int i = 0; i < items.length; i++) {
			items[i] = modelo.getElementAt(i);
		}
		return items;
	}

	public Object getSelectedItem(Object component) {
		if (component instanceof JComboBox) {
			return ((JComboBox) component).getSelectedItem();
		}
		if (component instanceof JList) {
			return ((JList) component).getSelectedValue();
		}
		int fila = ((JTable) component).getSelectedRow();
		return fila < 0 ? null : modelo(component).getElementAt(fila);
	}

	/**
	 * The key is ignored and the value always sets the selection (a negative one clears a
	 * table's), whereas Thinlet sets the integer property that the key names.
	 */
	public void setInteger(Object component, String key, int value) {
		if (component instanceof JComboBox) {
			((JComboBox) component).setSelectedIndex(value);
		} else if (component instanceof JList) {
			((JList) component).setSelectedIndex(value);
		} else if (value < 0) {
			((JTable) component).clearSelection();
		} else {
			((JTable) component).setRowSelectionInterval(value, value);
		}
	}

	// Looks in the open dialogs first, newest first, then in the panel
	public Object find(String name) {
		for (int i = dialogos.size() - 1; i >= 0; i--) {
			Object encontrado = find(dialogos.get(i), name);
			if (encontrado != null) {
				return encontrado;
			}
		}
		Component[] hijos = getComponents();
		for (int i = 0; i < hijos.length; i++) {
			Object encontrado = hijos[i] instanceof JInternalFrame ? null : find(hijos[i], name);
			if (encontrado != null) {
				return encontrado;
			}
		}
		return null;
	}

	public Object find(Object component, String name) {
		if (name.equals(((Component) component).getName())) {
			return component;
		}
		if (component instanceof Container) {
			Component[] hijos = ((Container) component).getComponents();
			for (int i = 0; i < hijos.length; i++) {
				Object encontrado = find(hijos[i], name);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	public String getString(Object component, String key) {
		if (key.equals("name")) {
			return ((Component) component).getName();
		}
		if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		}
		if (component instanceof JLabel) {
			return ((JLabel) component).getText();
		}
		if (component instanceof AbstractButton) {
			return ((AbstractButton) component).getText();
		}
		if (component instanceof JComboBox) {
			Object seleccion = ((JComboBox) component).getSelectedItem();
			return seleccion == null ? "" : seleccion.toString();
		}
		return ((JInternalFrame) component).getTitle();
	}

	/**
	 * Every key but name sets the shown text, and a combobox, list or table ends in a
	 * ClassCastException, whereas Thinlet sets the property that the key names and lets a
	 * combobox's text be set.
	 */
	public void setString(Object component, String key, String value) {
		if (key.equals("name")) {
			((Component) component).setName(value);
		} else if (component instanceof JTextComponent) {
			((JTextComponent) component).setText(value);
		} else if (component instanceof JLabel) {
			((JLabel) component).setText(value);
		} else if (component instanceof AbstractButton) {
			((AbstractButton) component).setText(value);
		} else {
			((JInternalFrame) component).setTitle(value);
		}
	}

	public boolean getBoolean(Object component, String key) {
		if (key.equals("visible")) {
			return ((Component) component).isVisible();
		}
		if (key.equals("enabled")) {
			return ((Component) component).isEnabled();
		}
		if (key.equals("editable")) {
			return ((JTextComponent) component).isEditable();
		}
		return ((AbstractButton) component).isSelected();
	}

	public void setBoolean(Object component, String key, boolean value) {
		if (key.equals("visible")) {
			((Component) component).setVisible(value);
			((JComponent) component).revalidate();
		} else if (key.equals("enabled")) {
			((Component) component).setEnabled(value);
		} else if (key.equals("editable")) {
			((JTextComponent) component).setEditable(value);
		} else {
			((AbstractButton) component).setSelected(value);
		}
	}

	public void putProperty(Object component, Object key, Object value) {
		((JComponent) component).putClientProperty(key, value);
	}

	public Object getProperty(Object component, Object key) {
		return ((JComponent) component).getClientProperty(key);
	}
}
