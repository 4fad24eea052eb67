/*
 * Tests Assemble.main, which turns a multi-module project into a single war project with one
 * merged pom.xml and one src/main tree. project() builds a fixture with nested modules that carry
 * properties, dependencies with exclusions, plugins with configuration, repositories, clashing
 * resource files and a binary image. The tests cover the default merge, a name argument plus a
 * "force" flag that empties an existing output directory, and a call with too few arguments that
 * must throw IOException before any output is created.
 */
package com.github.garromex.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssembleTest {

	/**
	 * Compared with assertArrayEquals after copying, so webapp files must be copied as raw bytes.
	 */
	static final byte[] BINARY = { (byte) 0x89, (byte) 0xFF, (byte) 0xD8, 0x00, (byte) 0x80 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each line gets a trailing newline, so every fixture file ends with one; this is why the
	 * assertions expect "class A {}\n" and "from=web\n".
	 */
	static void write(File file, String... lines) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append("\n");
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * root 列出 core 和 web, core 又列出 util。
	 */
	private File project() throws IOException {
		// Project root sits under the temporary root, and the tests put "out" beside it rather
		// than inside it.
		File root = tmp.newFolder("acme");
		// Root POM supplies com.acme and version 2.1, which the assembled POM is expected to
		// carry, and the only repository the output must keep.
		write(new File(root, "pom.xml"),
				"<project>",
				"	<parent>",
				"		<groupId>org.sample</groupId>",
				"		<artifactId>sample-parent</artifactId>",
				"		<version>9</version>",
				"	</parent>",
				"	<groupId>com.acme</groupId>",
				"	<artifactId>acme</artifactId>",
				"	<version>2.1</version>",
				"	<packaging>pom</packaging>",
				"	<modules>",
				"		<module>core</module>",
				"		<module>web</module>",
				"	</modules>",
				"	<properties>",
				"		<root.prop>r</root.prop>",
				"	</properties>",
				"	<repositories>",
				"		<repository>",
				"			<id>repo1</id>",
				"			<name>Repo One</name>",
				"			<url>https://repo.example.org/one</url>",
				"		</repository>",
				"	</repositories>",
				"</project>");
		// core is itself a pom module with its own module list, so util is found only if discovery
		// follows nested modules.
		write(new File(root, "core/pom.xml"),
				"<project>",
				"	<artifactId>core</artifactId>",
				"	<packaging>pom</packaging>",
				"	<modules>",
				"		<module>util</module>",
				"	</modules>",
				"	<properties>",
				"		<core.prop>c</core.prop>",
				"	</properties>",
				"	<dependencies>",
				"		<dependency>",
				"			<groupId>org.lib</groupId>",
				"			<artifactId>lib</artifactId>",
				"			<version>1.0</version>",
				"			<exclusions>",
				"				<exclusion>",
				"					<groupId>org.bad</groupId>",
				"					<artifactId>bad</artifactId>",
				"				</exclusion>",
				"			</exclusions>",
				"		</dependency>",
				"	</dependencies>",
				"	<build>",
				"		<plugins>",
				"			<plugin>",
				"				<groupId>org.plug</groupId>",
				"				<artifactId>plug</artifactId>",
				"				<version>3.0</version>",
				"				<configuration>",
				"					<mode>fast</mode>",
				"					<artifactItem>",
				"						<groupId>org.item</groupId>",
				"						<version>5.0</version>",
				"					</artifactItem>",
				"				</configuration>",
				"			</plugin>",
				"		</plugins>",
				"	</build>",
				"</project>");
		// util holds a com.acme dependency that the groupId argument must filter out, and the only
		// pluginRepositories block.
		write(new File(root, "core/util/pom.xml"),
				"<project>",
				"	<properties>",
				"		<util.prop>u</util.prop>",
				"	</properties>",
				"	<dependencies>",
				"		<dependency>",
				"			<groupId>com.acme</groupId>",
				"			<artifactId>acme-api</artifactId>",
				"			<version>2.1</version>",
				"		</dependency>",
				"	</dependencies>",
				"	<pluginRepositories>",
				"		<pluginRepository>",
				"			<id>plugins1</id>",
				"			<name>Plugins One</name>",
				"			<url>https://plugins.example.org/one</url>",
				"		</pluginRepository>",
				"	</pluginRepositories>",
				"</project>");
		// A dependency without a version and a plugin without a groupId test that partial
		// declarations are copied as written.
		write(new File(root, "web/pom.xml"),
				"<project>",
				"	<properties>",
				"		<web.prop>w</web.prop>",
				"	</properties>",
				"	<dependencies>",
				"		<dependency>",
				"			<groupId>org.managed</groupId>",
				"			<artifactId>managed</artifactId>",
				"		</dependency>",
				"	</dependencies>",
				"	<build>",
				"		<plugins>",
				"			<plugin>",
				"				<artifactId>maven-war-plugin</artifactId>",
				"			</plugin>",
				"		</plugins>",
				"	</build>",
				"</project>");
		write(new File(root, "core/src/main/java/a/A.java"), "class A {}");
		// core and web both supply app.properties; only one copy can remain in the output.
		write(new File(root, "core/src/main/resources/app.properties"), "from=core");
		write(new File(root, "core/util/src/main/java/u/U.java"), "class U {}");
		write(new File(root, "web/src/main/resources/app.properties"), "from=web");
		new File(root, "web/src/main/webapp/img").mkdirs();
		Files.write(new File(root, "web/src/main/webapp/img/logo.png").toPath(), BINARY);
		return root;
	}

	@Test
	public void assemblesModulesIntoOneWarProject() throws Exception {
		File root = project();
		File out = new File(tmp.getRoot(), "out");

		Assemble.main(new String[] { root.getPath(), out.getPath(), "com.acme" });

		String pom = read(new File(out, "pom.xml"));
		// No name argument is given, so the expected artifactId is web-all; packaging becomes war
		// even though the root POM is pom.
		assertTrue(pom, pom.contains("\t<groupId>com.acme</groupId>\n\t<artifactId>web-all</artifactId>\n"
				+ "\t<version>2.1</version>\n\t<packaging>war</packaging>"));
		for (String property : new String[] { "<root.prop>r</root.prop>", "<core.prop>c</core.prop>",
				"<util.prop>u</util.prop>", "<web.prop>w</web.prop>" }) {
			assertTrue(property, pom.contains(property));
		}
		assertFalse(pom, pom.contains("acme-api"));
		assertTrue(pom, pom.contains("<artifactId>lib</artifactId>"));
		// Exclusions are expected on a single line with no whitespace between tags, unlike the
		// tab-indented source.
		assertTrue(pom, pom.contains("<exclusions><exclusion><groupId>org.bad</groupId><artifactId>bad</artifactId>"
				+ "</exclusion></exclusions>"));
		// The plugin coordinates keep their tab indentation while the configuration block is
		// expected collapsed onto one line.
		assertTrue(pom, pom.contains("<groupId>org.plug</groupId>\n\t\t\t\t<artifactId>plug</artifactId>\n"
				+ "\t\t\t\t<version>3.0</version>\n\t\t\t\t<configuration><mode>fast</mode><artifactItem>"));
		assertTrue(pom, pom.contains("<artifactId>managed</artifactId>\n\t\t</dependency>"));
		assertTrue(pom, pom.contains("<plugin>\n\t\t\t\t<artifactId>maven-war-plugin</artifactId>\n\t\t\t</plugin>"));
		assertTrue(pom, pom.contains("<url>https://repo.example.org/one</url>"));
		assertTrue(pom, pom.contains("<url>https://plugins.example.org/one</url>"));

		File src = new File(out, "src/main");
		assertEquals("class A {}\n", read(new File(src, "java/a/A.java")));
		assertEquals("class U {}\n", read(new File(src, "java/u/U.java")));
		// Expects the web module's copy, the one listed after core in the root POM, to be the one
		// left in the output.
		assertEquals("from=web\n", read(new File(src, "resources/app.properties")));
		assertArrayEquals(BINARY, Files.readAllBytes(new File(src, "webapp/img/logo.png").toPath()));
	}

	@Test
	public void forceClearsOutputAndNameSetsArtifactId() throws Exception {
		File root = project();
		File out = new File(tmp.getRoot(), "out");
		// A stale file placed in the output directory beforehand, which the force flag must
		// remove.
		write(new File(out, "stale.txt"), "old");

		// Fourth argument sets the artifactId and the fifth, "force", allows writing into an
		// existing output directory by clearing it first.
		Assemble.main(new String[] { root.getPath(), out.getPath(), "com.acme", "shop", "force" });

		assertFalse(new File(out, "stale.txt").exists());
		assertTrue(read(new File(out, "pom.xml")).contains("<artifactId>shop</artifactId>"));
	}

	@Test
	public void tooFewArgumentsFailWithoutOutput() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		try {
			// Only two of the three required arguments, so main must fail; fail() is reached only
			// if no IOException is thrown.
			Assemble.main(new String[] { tmp.getRoot().getPath(), out.getPath() });
			fail();
		} catch (IOException e) {
			assertEquals("请设置参数[项目目录,输出目录,项目groupId]", e.getMessage());
		}
		// The argument check must run before the output directory is created.
		assertFalse(out.exists());
	}

}
