/*
 * Assembles one project from a multi-module project. It checks the arguments, optionally deletes
 * the output directory, and makes sure output/src exists. It then asks Pom for the module paths
 * and the pom handling, and copies each module's src tree into output/src, module by module.
 */
package com.github.garromex.tool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class Assemble {

	/**
	 * A fifth argument of any value turns on forced deletion. Fewer than three arguments fail
	 * before anything is touched.
	 */
	public static void main(String[] args) throws IOException {
		if (args == null || args.length < 3) {
			throw new IOException("请设置参数[项目目录,输出目录,项目groupId]");
		}

		String projectPath = args[0];
		String outputPath = args[1];
		String useGroupId = args[2];
		String projectName = args.length >= 4 ? args[3] : "web-all";
		boolean force = args.length >= 5 ? true : false;

		File dir = new File(outputPath);
		if (force && dir.exists()) {
			deleteFolder(dir);
		}

		File out = new File(outputPath, "src");
		if (!out.exists()) {
			out.mkdirs();
		}

		// pom
		List<String> modules = Pom.getModules(projectPath);
		// The pom is produced before any sources are copied.
		Pom.deal(projectPath, projectName, modules, useGroupId, outputPath);

		// src
		for (String moduleProjectPath : modules) {
			// A later module's file replaces an earlier one at the same relative path.
			copyFolder(new File(moduleProjectPath, "src"), out.getAbsolutePath());
		}

		System.out.println("create success.");
	}

	/**
	 * 删除文件夹
	 * @param dir 文件夹
	 */
	private static void deleteFolder(File dir) {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				deleteFolder(file);
			}
		}
		dir.delete();
	}

	/**
	 * copy文件夹
	 * @param dir 源目录
	 * @param output 目标目录
	 * @throws IOException IO异常
	 */
	private static void copyFolder(File dir, String output) throws IOException {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				copyFile(file, output, file.getName());
			} else if (file.isDirectory()) {
				File newDir = new File(output, file.getName());
				if (!newDir.exists()) {
					newDir.mkdirs();
				}
				copyFolder(file, newDir.getAbsolutePath());
			}
		}
	}

	/**
	 * copy文件到制定目录
	 * @param srcFile 源文件
	 * @param destFolder 目标目录
	 * @param fileName 文件名
	 * @throws IOException IO异常
	 */
	private static void copyFile(File srcFile, String destFolder, String fileName) throws IOException {
		// Copies the bytes unchanged, replacing a file already there.
		Files.copy(srcFile.toPath(), new File(destFolder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

}
