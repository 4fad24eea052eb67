/*
 * Tests that AllUtil.main merges the POMs of several module directories into a template POM and
 * copies their sources into one destination. The test builds a template and two modules in a
 * temporary folder, then calls main with the destination, the template, a comma-separated module
 * list and a groupId argument with surrounding spaces. It then reads the output and checks where
 * merged elements sit, that dependencies of that group are dropped, and that text and binary files
 * arrive unchanged.
 */
package com.github.garromex.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AllUtilTest {

	/**
	 * Raw bytes are compared with assertArrayEquals, so the copy must keep every byte exactly
	 * rather than pass the file through text handling.
	 */
	static final byte[] BINARY = { (byte) 0x89, (byte) 0xFF, (byte) 0xD8, 0x00, (byte) 0x80 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File file, String text) throws IOException {
		// Creates missing parent directories so nested paths such as m2/src/main/java/a can be
		// written in one call.
		file.getParentFile().mkdirs();
		// Encoding is fixed to UTF-8 here and in read, so the round trip does not depend on the
		// platform default charset.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void mergesModulesIntoTemplate() throws Exception {
		File base = tmp.getRoot();
		write(new File(base, "template.xml"), "<project>\n\t<artifactId>all</artifactId>\n"
				+ "\t<packaging>war</packaging>\n</project>\n");
		write(new File(base, "m1/pom.xml"), "<project>\n\t<properties>\n\t\t<m1.prop>1</m1.prop>\n\t</properties>\n"
				+ "\t<dependencies>\n\t\t<dependency>\n\t\t\t<groupId>com.acme</groupId>\n"
				+ "\t\t\t<artifactId>acme-api</artifactId>\n\t\t</dependency>\n\t</dependencies>\n</project>\n");
		write(new File(base, "m2/pom.xml"), "<project>\n\t<properties>\n\t\t<m2.prop>2</m2.prop>\n\t</properties>\n"
				+ "\t<dependencies>\n\t\t<dependency>\n\t\t\t<groupId>org.lib</groupId>\n"
				+ "\t\t\t<artifactId>lib</artifactId>\n\t\t</dependency>\n\t</dependencies>\n</project>\n");
		write(new File(base, "m2/src/main/java/a/A.java"), "class A {}\n");
		new File(base, "m2/src/main/webapp").mkdirs();
		Files.write(new File(base, "m2/src/main/webapp/logo.png").toPath(), BINARY);
		File dest = new File(base, "dest");

		// Arguments in order: destination directory, template POM, comma-separated module
		// directories, and a groupId written with surrounding spaces, which the test still expects
		// to match com.acme.
		AllUtil.main(new String[] { dest.getPath(), new File(base, "template.xml").getPath(),
				new File(base, "m1").getPath() + "," + new File(base, "m2").getPath(), " com.acme " });

		String pom = read(new File(dest, "pom.xml"));
		// Properties and dependencies from the modules are expected after the template's packaging
		// element, so each indexOf is compared against this position.
		int packaging = pom.indexOf("<packaging>war</packaging>");
		assertTrue(pom, packaging >= 0);
		assertTrue(pom, pom.indexOf("<m1.prop>1</m1.prop>") > packaging);
		assertTrue(pom, pom.indexOf("<m2.prop>2</m2.prop>") > packaging);
		assertTrue(pom, pom.indexOf("<artifactId>lib</artifactId>") > packaging);
		// acme-api belongs to com.acme, the group passed as the last argument, so its dependency
		// must not reach the merged POM.
		assertFalse(pom, pom.contains("acme-api"));
		assertEquals("class A {}\n", read(new File(dest, "src/main/java/a/A.java")));
		assertArrayEquals(BINARY, Files.readAllBytes(new File(dest, "src/main/webapp/logo.png").toPath()));
	}

}
