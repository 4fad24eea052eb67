/*
 * Merges several Maven module directories into one project. Each module's src tree is copied into
 * a shared destPath/src, and its pom.xml is scanned line by line for the properties and
 * dependencies blocks. main parses the arguments and calls create, which handles the modules in
 * argument order and writes destPath/pom.xml from the template only after every module has been
 * read. A file copied from a later module replaces one with the same relative path from an earlier
 * module.
 */
package com.github.garromex.all;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class AllUtil {

	/**
	 * The arguments are the destination, the template pom path, a comma-separated module list and
	 * an optional group id, for example "a,b" giving modules a and b.
	 */
	public static void main(String[] args) throws Exception {
		String destPath = args[0];
		String tempPomFileName = args[1];
		String[] modulePaths = args[2].split("[,]");
		// The default group id is used whenever the argument count is not exactly four, so a fifth
		// argument also discards the fourth.
		String groupId = args.length == 4 ? args[3] : "com.example.project";

		System.out.println("destPath:" + destPath);
		System.out.println("tempPomFileName:" + tempPomFileName);
		System.out.println("modules:");
		for (String modulePath : modulePaths) {
			System.out.println("\t" + modulePath);
		}

		create(destPath, tempPomFileName, modulePaths, groupId);
	}

	private static void create(String destPath, String tempPomFileName, String[] modulePaths, String groupId) throws Exception {
		groupId = groupId.trim();
		
		List<String> properties = new ArrayList<String>();
		List<String> dependencies = new ArrayList<String>();

		// Each module adds exactly one entry to both lists, so the merged blocks keep the module
		// order given on the command line.
		for (String modulePath : modulePaths) {
			// copy src
			copyFolder(modulePath + "/src", destPath + "/src");
			// add properties and dependencies
			addPropDep(modulePath + "/pom.xml", properties, dependencies, groupId);
		}

		addPom(tempPomFileName, destPath, properties, dependencies);
	}

	/**
	 * Tags are matched on whole trimmed lines, so a tag sharing a line with other text is not
	 * recognised. Reading stops at the first closing dependencies line, so nothing after it is
	 * scanned.
	 */
	private static void addPropDep(String pomFile, List<String> properties, List<String> dependencies, String groupId) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(pomFile)), "UTF-8"));
		String line = null;

		StringBuilder propBuffer = new StringBuilder();
		StringBuilder depBuffer = new StringBuilder();

		boolean propOk = false;
		boolean depOk = false;

		while ((line = reader.readLine()) != null) {
			if (line.trim().equals("<properties>")) {
				propOk = true;
				continue;
			}
			if (line.trim().equals("</properties>")) {
				propOk = false;
				continue;
			}
			if (line.trim().equals("<dependencies>")) {
				depOk = true;
				continue;
			}
			if (line.trim().equals("</dependencies>")) {
				depOk = false;
				break;
			}
			if (propOk) {
				// Property lines are kept verbatim, indentation included, each ending in a
				// newline.
				propBuffer.append(line).append("\n");
			}
			if (depOk) {
				// The whole dependency block is buffered up to its closing tag, so it can be
				// dropped entirely if any of its lines equals the given groupId element.
				if (line.trim().equals("<dependency>")) {
					boolean local = false;

					StringBuilder buffer = new StringBuilder();
					buffer.append(line).append("\n");
					do {
						line = reader.readLine();
						if (line.trim().equals("<groupId>" + groupId + "</groupId>")) {
							local = true;
						}
						buffer.append(line).append("\n");
					} while (!line.trim().equals("</dependency>"));

					// skip dependencies of the own group
					if (!local) {
						depBuffer.append(buffer.toString());
					}
					continue;
				}
				depBuffer.append(line);
			}
		}

		properties.add(propBuffer.toString());
		dependencies.add(depBuffer.toString());
		reader.close();
	}

	/**
	 * The per-module strings are joined with newlines, and the template is copied line by line.
	 * The gathered blocks, wrapped in new properties and dependencies tags, are written right
	 * after each line whose trimmed text is the war packaging element. Without such a line the
	 * output is a plain copy of the template.
	 */
	private static void addPom(String tempPom, String destPath, List<String> properties, List<String> dependencies) throws IOException {
		StringBuilder propBuffer = new StringBuilder();
		StringBuilder depBuffer = new StringBuilder();

		for (String property : properties) {
			propBuffer.append(property).append("\n");
		}
		for (String dependency : dependencies) {
			depBuffer.append(dependency).append("\n");
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tempPom)), "UTF-8"));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(destPath, "pom.xml")), "UTF-8"));

		String line = null;
		while ((line = reader.readLine()) != null) {
			writer.write(line);
			writer.write("\n");

			if (line.trim().equals("<packaging>war</packaging>")) {
				writer.write("\n\n");
				writer.write("\t");
				writer.write("<properties>");
				writer.write("\n");
				writer.write(propBuffer.toString());
				writer.write("\t");
				writer.write("</properties>");
				writer.write("\n");
				writer.write("\n\n");
				writer.write("\t");
				writer.write("<dependencies>");
				writer.write("\n");
				writer.write(depBuffer.toString());
				writer.write("\t");
				writer.write("</dependencies>");
				writer.write("\n");
			}
		}
		reader.close();
		writer.close();
	}

	/**
	 * The relative path comes from stripping the source prefix: with source /m/src and file
	 * /m/src/main/A.java, "/main/A.java" is appended to destPath.
	 */
	private static void copyFolder(String srcPath, String destPath) throws Exception {
		File destDir = new File(destPath);
		File srcDir = new File(srcPath);

		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		List<File> fileList = listFiles(srcDir);
		for (File file : fileList) {
			String path = file.getAbsolutePath();
			// path relative to the source directory
			path = path.substring(srcDir.getAbsolutePath().length());
			File dest = new File(destPath, path);
			copy(file, dest);
		}

	}

	/**
	 * Copies the bytes unchanged, replacing a file already there.
	 */
	private static void copy(File src, File dest) throws IOException {
		File parentFile = dest.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Recurses depth-first and returns only regular files, so empty directories are not recreated
	 * by the copy.
	 */
	private static List<File> listFiles(File dir) {
		File[] files = dir.listFiles();

		List<File> list = new ArrayList<File>();
		// A module without src has nothing to copy.
		if (files == null) {
			return list;
		}
		for (File file : files) {
			if (file.isFile()) {
				list.add(file);
			} else if (file.isDirectory()) {
				list.addAll(listFiles(file));
			} else {
				// Entries that are neither files nor directories are logged and skipped.
				System.out.println("未知的文件:" + file.getAbsolutePath());
			}
		}

		return list;
	}

}
