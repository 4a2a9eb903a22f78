/*
 * Describes the browser bean to JavaBeans tools: an icon per requested kind, five property
 * descriptors and a display name. The bean class is resolved once by name when this class
 * initializes, and every descriptor refers to it.
 */
package ice.iblite;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo class for the ICEBrowser bean.
 */
public class ICEBrowserBeanInfo extends SimpleBeanInfo {

/**
 * cachedClass is declared below without an initializer, so it is still null here and the class is
 * loaded by name.
 */
private final static Class beanClass =
	ICEBrowserBeanInfo.cachedClass != null ? ICEBrowserBeanInfo.cachedClass : (cachedClass = loadClass("ice.iblite.ICEBrowser"));


/**
 * Returns the bean icon.
 */
public Image getIcon(int kind) {
	if (kind == BeanInfo.ICON_COLOR_16x16)
		return loadImage("ibicon16.gif");
	if (kind == BeanInfo.ICON_MONO_16x16)
		return loadImage("ibicon16s.gif");
	if (kind == BeanInfo.ICON_MONO_32x32)
		return loadImage("ibicon32s.gif");
	// Any kind other than the three above, including ICON_COLOR_32x32, gets the 32x32 color icon.
	return loadImage("ibicon32.gif");
}


/**
 * Returns the property descriptions for the bean.
 */
public PropertyDescriptor[] getPropertyDescriptors()
{
	try
	{
		// Each descriptor needs get/is and set methods on the bean class; otherwise an
		// IntrospectionException is rethrown below as an Error.
		PropertyDescriptor
		current   = new PropertyDescriptor("currentLocation", beanClass),
		controls  = new PropertyDescriptor("visibleControl", beanClass),
		status    = new PropertyDescriptor("visibleStatus", beanClass),
		version   = new PropertyDescriptor("version", beanClass),
		name      = new PropertyDescriptor("name", beanClass);

		current.setBound(true);
		controls.setBound(true);
		status.setBound(true);
		version.setBound(false);

		return new PropertyDescriptor[] {current, controls, status, version, name};
	}
	catch (Exception ex)
	{
		throw new Error(ex.toString());
	}
}


/**
 * Returns the default property index.
 */
public int getDefaultPropertyIndex()
{
	// Index 0 is currentLocation in the array from getPropertyDescriptors.
	return 0;
}


/**
 * Returns the bean descriptor.
 */
public BeanDescriptor getBeanDescriptor()
{
	BeanDescriptor desc = new BeanDescriptor(beanClass, null);
	desc.setDisplayName("ICE Browser");
	return desc;
}


static Class loadClass(String name)
{
	try
	{
		return Class.forName(name);
	}
	catch (ClassNotFoundException ex)
	{
		throw new NoClassDefFoundError(ex.getMessage());
	}
}


static Class cachedClass;

}
