// Part of the android.test.AndroidTestCase stand-in: a Robolectric runner that also runs JUnit 3 style
// tests, every public void no-argument test*() method, with setUp() before and tearDown() after each.
package android.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.junit.runners.model.TestClass;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;

public class AndroidTestCaseRunner extends RobolectricTestRunner {

	public AndroidTestCaseRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected List<FrameworkMethod> computeTestMethods() {
		return withTestMethods(getTestClass(), super.computeTestMethods());
	}

	/** The test runs on a copy of the class loaded in the sandbox; this runner runs it there. */
	@Override
	protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
		return new HelperTestRunner(bootstrappedTestClass) {
			@Override
			protected List<FrameworkMethod> computeTestMethods() {
				return withTestMethods(getTestClass(), super.computeTestMethods());
			}

			@Override
			protected Statement methodInvoker(FrameworkMethod method, final Object test) {
				final Statement invoke = super.methodInvoker(method, test);
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						call(test, "setUp");
						try {
							invoke.evaluate();
						} finally {
							call(test, "tearDown");
						}
					}
				};
			}
		};
	}

	private static List<FrameworkMethod> withTestMethods(TestClass testClass, List<FrameworkMethod> annotated) {
		List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>(annotated);
		for (Method method : testClass.getJavaClass().getMethods()) {
			FrameworkMethod frameworkMethod = new FrameworkMethod(method);
			if (method.getName().startsWith("test") && method.getParameterTypes().length == 0
					&& method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers())
					&& !methods.contains(frameworkMethod)) {
				methods.add(frameworkMethod);
			}
		}
		return methods;
	}

	/** Calls TestCase's protected setUp or tearDown, as overridden by the test. */
	private static void call(Object test, String name) throws Throwable {
		Class<?> testCase = test.getClass();
		while (!testCase.getName().equals("junit.framework.TestCase")) {
			testCase = testCase.getSuperclass();
		}
		Method method = testCase.getDeclaredMethod(name);
		method.setAccessible(true);
		try {
			method.invoke(test);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
