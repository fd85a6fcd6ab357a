/*
 * Loads classes from three places: class files under the plugins directory joined with the home
 * subdirectory, the same layout under the cache directory, and jars registered through addJarFile.
 * Callers first register absolute paths with the add methods and then call findPluginClasses. That
 * method turns each registered class file or jar entry into a class name and loads it through
 * loadClass, keeping only classes assignable to Plugin. loadClass searches these plugin locations
 * before delegating to the parent loader, so a plugin copy of a class wins over the parent's.
 */
package obladex.plugins;

import com.obladex.plugin.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginClassLoader extends ClassLoader
{
	private String m_DataDir;
	private String m_PluginsDir;
	private String m_CacheDir;
	/**
	 * Appended straight to the plugins and cache directory strings with no separator added, so the
	 * directories and this name must carry their own, e.g. "/plugins/" + "tool/".
	 */
	private String m_HomeDir;

	/**
	 * Absolute paths kept in the order they were added, with no duplicate check; jars are searched
	 * in this order.
	 */
	private LinkedList<String> m_ClassFiles = new LinkedList<String>();
	private LinkedList<String> m_JarFiles = new LinkedList<String>();
	private LinkedList<String> m_JavaFiles = new LinkedList<String>();

	public PluginClassLoader(String pluginsDir,String cacheDir,String dataDir,String pluginHomeSubDirName)
	{
		// The loader of this class becomes the parent that super.loadClass and super.getResource
		// fall back to.
		super(PluginClassLoader.class.getClassLoader());
		m_HomeDir=pluginHomeSubDirName;
		m_PluginsDir=pluginsDir;
		m_CacheDir=cacheDir;
		m_DataDir=dataDir;
	}

	public String getPluginHomeDir()
	{
		return m_HomeDir;
	}

	public String getDataDirPath()
	{
		return m_DataDir;
	}

	public String getPluginsDirPath()
	{
		return m_PluginsDir;
	}
	
	/**
	 * toArray returns a new array, so callers cannot change the registered list through it.
	 */
	public String[] getJars()
	{
		return m_JarFiles.toArray(new String[]{});
	}

	public String[] getJavaFiles()
	{
		return m_JavaFiles.toArray(new String[]{});
	}

	public String[] getClassFiles()
	{
		return m_ClassFiles.toArray(new String[]{});
	}

	public void addJarFile(String fileName)
	{
		// Checks run in order (absolute, exists, suffix) and the first failure throws; the suffix
		// test is case-sensitive, so "x.JAR" is rejected.
		if(!new File(fileName).isAbsolute())
			throw new IllegalArgumentException("addJarFile: absolute path expected"+"'"+fileName+"'");
		if(!new File(fileName).exists())
			throw new IllegalArgumentException("addJarFile: file does not exist"+"'"+fileName+"'");
		if(!fileName.endsWith(".jar"))
			throw new IllegalArgumentException("addJarFile: .jar file expected"+"'"+fileName+"'");
		m_JarFiles.add(fileName);
	}

	public void addClassFile(String fileName)
	{
		if(!new File(fileName).isAbsolute())
			throw new IllegalArgumentException("addClassFile: absolute path expected"+"'"+fileName+"'");
		if(!new File(fileName).exists())
			throw new IllegalArgumentException("addClassFile: file does not exist "+"'"+fileName+"'");
		if(!fileName.endsWith(".class"))
			throw new IllegalArgumentException("addClassFile: .class file expected"+"'"+fileName+"'");
		m_ClassFiles.add(fileName);
	}

	public void addJavaFile(String fileName)
	{
		if(!new File(fileName).isAbsolute())
			throw new IllegalArgumentException("addJavaFile: absolute path expected"+"'"+fileName+"'");
		if(!new File(fileName).exists())
			throw new IllegalArgumentException("addJavaFile: file does not exist "+"'"+fileName+"'");
		if(!fileName.endsWith(".java"))
			throw new IllegalArgumentException("addJavaFile: .java file expected"+"'"+fileName+"'");
		m_JavaFiles.add(fileName);
	}
		
	@Override
	protected Class loadClass(String name,boolean resolve) throws ClassNotFoundException
	{
		// A class this loader already defined is returned as is; defining it a second time would
		// fail.
		Class clazz=findLoadedClass(name);
		if(clazz==null)
		{
			clazz=searchPluginFilesForClass(name);
			if(clazz!=null)
			{
				if(resolve)
					resolveClass(clazz);
			}
			else
				clazz=super.loadClass(name,resolve);
		}
	
		return clazz;
	}

	@Override
	public URL getResource(String name)
	{
		try
		{
			// A plain file under plugins dir + home is preferred; super.getResource then asks the
			// parent and after that findResource, which covers the jars.
			File resourceFile = new File(m_PluginsDir + m_HomeDir + name);
			if(resourceFile.exists())
				return resourceFile.toURI().toURL();
			else
			{
				return super.getResource(name);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A resource inside one of the registered jars; asked by getResource when the parent lacks it.
	 */
	@Override
	protected URL findResource(String name)
	{
		for(String jar:m_JarFiles)
			try(ZipFile zipFile = new ZipFile(jar))
			{
				// Gives a URL of the form jar:file:/path/x.jar!/name; each zip is closed by
				// try-with-resources whether or not the entry is found.
				if(zipFile.getEntry(name) != null)
					return new URL("jar:" + new File(jar).toURI() + "!/" + name);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		return null;
	}

	private String classToFileName(String name)
	{
		// "a.b.C" becomes "a/b/C.class", and a nested "a.B$C" becomes "a/B$C.class".
		return name.replace('.', '/') + ".class";
	}

	public Class searchPluginFilesForClass(String name)
	{
		InputStream inputStream = null;
		ZipFile zipFile = null;
		try
		{
			int count = 0;
			String fileName = classToFileName(name);
			// look in the plugins dir, then the cache dir, then the registered jars
			File file = new File(m_PluginsDir + m_HomeDir + fileName);
			if(file.exists())
			{
				inputStream = new FileInputStream(file);
				count = (int)file.length();
			}
			else
			{
				file = new File(m_CacheDir + m_HomeDir + fileName);
				if(file.exists())
				{
					inputStream = new FileInputStream(file);
					count = (int)file.length();
				}
				else
				for(String jar:m_JarFiles)
				{
					zipFile = new ZipFile(new File(jar));
					ZipEntry zipEntry = zipFile.getEntry(fileName);
					if(zipEntry != null)
					{
						inputStream = zipFile.getInputStream(zipEntry);
						count = (int)zipEntry.getSize();
						break;
					}
					zipFile.close();
				}
			}
			if(inputStream != null)
			{
				byte[] body = new byte[count];
				int offset = 0;
				// read may return fewer bytes than asked, so the loop continues until count bytes
				// fill body.
				while(offset < count)
					offset += inputStream.read(body, offset, count - offset);
				inputStream.close();
				if(zipFile != null)
					zipFile.close();
				try
				{
					// Failures such as a duplicate definition are printed and null is returned, so
					// loadClass falls back to the parent.
					return defineClass(name,body,0,body.length);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Also closes the stream and zip on the exception paths.
			try
			{
				if(inputStream != null)
					inputStream.close();
				if(zipFile != null)
					zipFile.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private Class tryToLoadPlugin(String name)
	{
		try
		{
			// The one-argument loadClass goes through the overridden loadClass with resolve false.
			Class clazz = loadClass(name);
			if(Plugin.class.isAssignableFrom(clazz))
			{
				System.out.println("...load plugin: "+name);
				return clazz;
			}
			else
				System.out.println("!isAssignableFrom( "+clazz.getCanonicalName()+")");	
		}
		catch(ClassNotFoundException e)
		{
			System.out.println("ClassNotFoundException "+name);	
		}
		catch(NoClassDefFoundError e)
		{
			System.out.println("NoClassDefFoundError "+name);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private String fileToClassName(String fileName)
	{
		if(!fileName.endsWith(".class"))
			throw new IllegalArgumentException(".class file expected" + "'" + fileName + "'");
		// Drops the six characters of ".class" and turns separators into dots; the backslash
		// escapes the separator for the regex, so "com/x/Foo.class" gives "com.x.Foo".
		return fileName.substring(0,fileName.length() - 6).replaceAll("\\" + File.separator,".");
	}

	public LinkedList<Class> findPluginClasses()
	{
		LinkedList<Class> classList=new LinkedList<Class>();
		for(String classFileName: m_ClassFiles)
		{
			String partialPath=null;
			final String pluginFilePrefix = m_PluginsDir + m_HomeDir;
			final String cacheFilePrefix = m_CacheDir + m_HomeDir;
			if(classFileName.startsWith(pluginFilePrefix))
				partialPath = classFileName.substring(pluginFilePrefix.length());
			// Checked after the plugins prefix, so a path that matches both prefixes is taken
			// relative to the cache directory.
			if(classFileName.startsWith(cacheFilePrefix))
				partialPath = classFileName.substring(cacheFilePrefix.length());
			
			// Class files outside both prefixes are skipped.
			if(partialPath != null)
			{
				Class pluginClass = tryToLoadPlugin(fileToClassName(partialPath));
				if(pluginClass!=null)
					classList.add(pluginClass);
			}
		}
		for(String jarName:m_JarFiles)
		{
			try
			{
				ZipFile zipFile = new ZipFile(new File(jarName));
				Enumeration em = zipFile.entries();
				while(em.hasMoreElements())
				{
					ZipEntry zipEntry = (ZipEntry)em.nextElement();
					String entryName = zipEntry.getName();
					if(entryName.endsWith(".class"))
					{
						// Zip entry names always use '/', whatever the platform separator; classes
						// that are not plugins still get loaded but are not returned.
						Class pluginClass=tryToLoadPlugin(entryName.substring(0,entryName.length() - 6).replace('/', '.'));
						if(pluginClass!=null)
							classList.add(pluginClass);
					}
				}
				zipFile.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// classList is a list, so a class reached both from a class file and from a jar entry
		// appears once per occurrence.
		return classList;
	}
}
