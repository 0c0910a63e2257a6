package game.tilemap;

import java.io.InputStream;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator, as a phone runs a MIDlet's classes: the test class and
 * every game.* class are loaded through the emulator's instrumentation, which turns their look-ups
 * through Object's class into look-ups of the application's resources. JUnit's and the emulator's
 * classes stay with the parent loader.
 */
public class MIDPRunner extends BlockJUnit4ClassRunner
{
    private static ClassLoader loader;

    public MIDPRunner(Class<?> testClass) throws InitializationError
    {
        super(instrumented(testClass));
    }

    private static synchronized Class<?> instrumented(Class<?> testClass) throws InitializationError
    {
        final ClassLoader parent = testClass.getClassLoader();
        if(loader == null)
        {
            Headless.main(new String[] {"--rms", "memory"});
            MIDletResourceLoader.classLoader = parent;
            loader = new ClassLoader(parent)
            {
                protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
                {
                    if(!name.startsWith("game.") || name.startsWith(MIDPRunner.class.getName()))
                        return super.loadClass(name, resolve);
                    Class<?> loaded = findLoadedClass(name);
                    if(loaded == null)
                    {
                        InputStream stream = parent.getResourceAsStream(name.replace('.', '/') + ".class");
                        if(stream == null)
                            throw new ClassNotFoundException(name);
                        byte code[] = ClassPreprocessor.instrument(stream, new InstrumentationConfig());
                        loaded = defineClass(name, code, 0, code.length);
                    }
                    return loaded;
                }
            };
        }
        try
        {
            return loader.loadClass(testClass.getName());
        }
        catch(ClassNotFoundException e)
        {
            throw new InitializationError(e);
        }
    }
}
