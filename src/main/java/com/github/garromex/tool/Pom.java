/*
 * Merges the pom.xml files of a multi-module Maven project into one pom.xml for a single war
 * project. getModules collects the module directories by recursing through module lists. deal then
 * pulls each module's properties, dependencies, plugins, repositories and plugin repositories out
 * by line scanning and appends them in module order. Coordinates come from the root pom, with the
 * artifactId replaced by a given name, and dependencies of a given groupId are dropped before
 * assemb builds the text and flush writes it. Scanning compares whole trimmed lines, so a tag is
 * seen only when it fills its own line, alone or as a complete one-line element.
 */
package com.github.garromex.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Pom {

	/**
	 * Name of the file read in every project directory and written in the output directory.
	 */
	private static final String filename = "pom.xml";

	/**
	 * Returns projectPath followed, depth first, by every module listed in its pom and in theirs;
	 * for a root listing a and b, where a lists c, the result is root, root/a, root/a/c, root/b.
	 * Module paths are resolved against the directory of the pom that lists them, and only the
	 * first modules block of each pom is read.
	 */
	public static List<String> getModules(String projectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(projectPath, filename)), "UTF-8"));
		String line;
		List<String> modules = new ArrayList<String>();
		modules.add(projectPath);

		boolean valid = false;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Lines before the modules block are skipped, and the break below ignores everything
			// after its closing tag.
			if (!valid && line.equals("<modules>")) {
				valid = true;
				continue;
			}

			if (valid && line.equals("</modules>")) {
				break;
			}

			if (valid) {
				if (line.length() <= 0) {
					continue;
				}
				// Comments, blank lines and any module entry not written on one full line are
				// passed over.
				if (!(line.startsWith("<module>") && line.endsWith("</module>"))) {
					continue;
				}
				File dir = new File(projectPath, line.substring("<module>".length(), line.length() - "</module>".length()));

				// Recursing makes a listed module contribute itself and its own submodules; a
				// module directory without a pom.xml makes the whole call fail with
				// FileNotFoundException.
				modules.addAll(Pom.getModules(dir.getAbsolutePath()));

			}
		}

		reader.close();
		return modules;
	}

	/**
	 * Merges every pom in modules, in list order, into a new pom under outputPath; each entry must
	 * be a directory holding a pom.xml, such as getModules returns. Entries are appended without
	 * merging, so a dependency declared in two modules appears twice in the output.
	 */
	public static void deal(String projectPath, String projectName, List<String> modules, String useGroupId, String outputPath) throws IOException {

		List<String> properties = new ArrayList<String>();
		List<Dependency> dependencies = new ArrayList<Dependency>();
		List<Plugin> plugins = new ArrayList<Plugin>();
		List<Repository> repositories = new ArrayList<Repository>();
		List<PluginRepository> pluginRepositories = new ArrayList<PluginRepository>();

		for (String moduleProjectPath : modules) {
			properties.addAll(Pom.getProperties(moduleProjectPath));
			dependencies.addAll(Pom.getDependencies(moduleProjectPath));
			plugins.addAll(Pom.getPlugins(moduleProjectPath));
			repositories.addAll(Pom.getRepositories(moduleProjectPath));
			pluginRepositories.addAll(Pom.getPluginRepositories(moduleProjectPath));

		}

		// Only the pom at projectPath supplies groupId and version, and the artifactId comes from
		// projectName alone, since getProject never reads one.
		Project project = Pom.getProject(projectPath);
		project.artifactId = projectName;

		// 删除自己
		for (int i = dependencies.size() - 1; i >= 0; i--) {
			Dependency dependency = dependencies.get(i);
			// Matching uses groupId only, so every dependency in useGroupId is removed whatever
			// its artifactId; walking from the end means remove(i) shifts only entries already
			// checked, so with useGroupId g the list g:a, x:b, g:c keeps just x:b.
			if (dependency.groupId.equals(useGroupId)) {
				dependencies.remove(i);
			}
		}

		// 拼装
		Pom.assemb(outputPath, project, properties, dependencies, plugins, repositories, pluginRepositories);
	}

	/**
	 * Builds the text in a fixed order of coordinates, properties, dependencies, build plugins,
	 * repositories and plugin repositories, always with war packaging. Each section's tags are
	 * written even when its list is empty, and values are inserted exactly as read from the source
	 * lines, with no escaping.
	 */
	private static void assemb(String outputPath, Project project, List<String> properties, List<Dependency> dependencies,
			List<Plugin> plugins, List<Repository> repositories, List<PluginRepository> pluginRepositories) throws IOException {

		String data = "";

		String line = "\n";
		// Each nesting level is indented by one tab character.
		String tab = "	";

		data += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		data += line + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">";

		data += line + tab + "<modelVersion>4.0.0</modelVersion>";

		data += line;
		data += line + tab + "<groupId>" + project.groupId + "</groupId>";
		data += line + tab + "<artifactId>" + project.artifactId + "</artifactId>";
		data += line + tab + "<version>" + project.version + "</version>";
		data += line + tab + "<packaging>war</packaging>";

		data += line;
		data += line + tab + "<properties>";
		for (String property : properties) {
			// Property lines are copied as trimmed, so a property spanning several lines is
			// re-indented line by line and comments inside the block are kept.
			data += line + tab + tab + property;
		}
		data += line + tab + "</properties>";

		data += line;
		data += line + tab + "<dependencies>";
		for (Dependency dependency : dependencies) {
			data += line + tab + tab + "<dependency>";
			data += line + tab + tab + tab + "<groupId>" + dependency.groupId + "</groupId>";
			data += line + tab + tab + tab + "<artifactId>" + dependency.artifactId + "</artifactId>";
			// version, scope, exclusions and configuration are written only when the source pom had
			// them, because their fields stay null otherwise.
			if (dependency.version != null) {
				data += line + tab + tab + tab + "<version>" + dependency.version + "</version>";
			}
			if (dependency.scope != null) {
				data += line + tab + tab + tab + "<scope>" + dependency.scope + "</scope>";
			}
			if (dependency.exclusions != null) {
				// Exclusions hold their inner lines joined without separators, so the whole block
				// comes out on one line.
				data += line + tab + tab + tab + "<exclusions>" + dependency.exclusions + "</exclusions>";
			}
			data += line + tab + tab + "</dependency>";
		}
		data += line + tab + "</dependencies>";

		data += line;
		data += line + tab + "<build>";
		data += line + tab + tab + "<plugins>";
		for (Plugin plugin : plugins) {
			data += line + tab + tab + tab + "<plugin>";
			// A plugin whose source entry had no groupId gets none here either.
			if (plugin.groupId != null) {
				data += line + tab + tab + tab + tab + "<groupId>" + plugin.groupId + "</groupId>";
			}
			data += line + tab + tab + tab + tab + "<artifactId>" + plugin.artifactId + "</artifactId>";
			if (plugin.version != null) {
				data += line + tab + tab + tab + tab + "<version>" + plugin.version + "</version>";
			}
			if (plugin.configuration != null) {
				data += line + tab + tab + tab + tab + "<configuration>" + plugin.configuration + "</configuration>";
			}
			data += line + tab + tab + tab + "</plugin>";
		}
		data += line + tab + tab + "</plugins>";
		data += line + tab + "</build>";

		data += line;
		data += line + tab + "<repositories>";
		for (Repository repository : repositories) {
			data += line + tab + tab + "<repository>";
			data += line + tab + tab + tab + "<id>" + repository.id + "</id>";
			data += line + tab + tab + tab + "<name>" + repository.name + "</name>";
			data += line + tab + tab + tab + "<url>" + repository.url + "</url>";
			data += line + tab + tab + "</repository>";
		}
		data += line + tab + "</repositories>";

		data += line;
		data += line + tab + "<pluginRepositories>";
		for (PluginRepository pluginRepository : pluginRepositories) {

			data += line + tab + tab + "<pluginRepository>";
			data += line + tab + tab + tab + "<id>" + pluginRepository.id + "</id>";
			data += line + tab + tab + tab + "<name>" + pluginRepository.name + "</name>";
			data += line + tab + tab + tab + "<url>" + pluginRepository.url + "</url>";
			data += line + tab + tab + "</pluginRepository>";
		}
		data += line + tab + "</pluginRepositories>";

		data += line + "</project>";

		// 写入文件
		Pom.flush(outputPath, data);
	}

	/**
	 * Writes data as UTF-8 to pom.xml in outputPath, replacing any existing file; the output
	 * directory must already exist, since FileOutputStream does not create it.
	 */
	private static void flush(String outputPath, String data) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(outputPath, filename)), "UTF-8"));
		writer.write(data);
		writer.flush();
		writer.close();
	}

	/**
	 * Reads only up to the first packaging, dependencies or build line. Later matches overwrite
	 * earlier ones, so a project's own groupId and version replace those of a parent block above
	 * them.
	 */
	private static Project getProject(String rootProjectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(rootProjectPath, filename)), "UTF-8"));
		String line;
		Project project = new Project();
		while ((line = reader.readLine()) != null) {
			line = line.trim();

			// The stop check runs before the field checks, so a packaging line ends the scan
			// before anything on it is read, and coordinates of dependencies or plugins further
			// down never reach the project.
			if ((line.startsWith("<packaging>") && line.endsWith("</packaging>")) || line.equals("<dependencies>") || line.equals("<build>")) {
				break;
			}

			if (line.startsWith("<groupId>") && line.endsWith("</groupId>")) {
				project.groupId = line.substring("<groupId>".length(), line.length() - "</groupId>".length());
			}
			if (line.startsWith("<version>") && line.endsWith("</version>")) {
				project.version = line.substring("<version>".length(), line.length() - "</version>".length());
			}
		}
		reader.close();
		return project;
	}

	/**
	 * Returns each non-empty trimmed line between the first <properties> line and the next
	 * </properties> line, in order; a pom without that block yields an empty list.
	 */
	private static List<String> getProperties(String projectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(projectPath, filename)), "UTF-8"));
		String line;
		List<String> properties = new ArrayList<String>();
		boolean valid = false;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// 开始 properties
			if (!valid && line.equals("<properties>")) {
				valid = true;
				continue;
			}

			// 结束 properties
			if (valid && line.equals("</properties>")) {
				break;
			}

			// 空字符串跳过
			if (line.length() == 0) {
				continue;
			}

			if (valid) {
				properties.add(line);
			}

		}
		reader.close();
		return properties;
	}

	/**
	 * Collects the dependencies of whichever line that is exactly <dependencies> comes first in
	 * the file, even one inside dependencyManagement or a plugin. A dependency is added only when
	 * its closing line is reached, and any field whose tag is absent stays null.
	 */
	private static List<Dependency> getDependencies(String projectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(projectPath, filename)), "UTF-8"));
		String line;
		List<Dependency> dependencies = new ArrayList<Dependency>();
		boolean valid = false;
		boolean validDependency = false;
		boolean validDependencyExclusions = false;
		Dependency dependency = null;
		String exclusions = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// 开始 dependencies
			if (!valid && line.equals("<dependencies>")) {
				valid = true;
				continue;
			}

			// 结束 dependencies
			if (valid && line.equals("</dependencies>")) {
				break;
			}

			if (valid) {
				// 开始 dependency
				if (!validDependency && line.equals("<dependency>")) {
					validDependency = true;
					dependency = new Dependency();
					continue;
				}
				// 结束 dependency
				if (validDependency && line.equals("</dependency>")) {
					validDependency = false;
					dependencies.add(dependency);
					continue;
				}

				// groupId and artifactId are skipped inside exclusions so an excluded artifact's
				// coordinates do not overwrite the dependency's own; version and scope have no
				// such guard.
				if (!validDependencyExclusions && line.startsWith("<groupId>") && line.endsWith("</groupId>")) {
					dependency.groupId = line.substring("<groupId>".length(), line.length() - "</groupId>".length());
				}
				if (!validDependencyExclusions && line.startsWith("<artifactId>") && line.endsWith("</artifactId>")) {
					dependency.artifactId = line.substring("<artifactId>".length(), line.length() - "</artifactId>".length());
				}
				if (line.startsWith("<version>") && line.endsWith("</version>")) {
					dependency.version = line.substring("<version>".length(), line.length() - "</version>".length());
				}
				if (line.startsWith("<scope>") && line.endsWith("</scope>")) {
					dependency.scope = line.substring("<scope>".length(), line.length() - "</scope>".length());
				}

				// The open and close lines end with continue, so only the lines between them are
				// joined; an exclusion of g:a is stored as
				// <exclusion><groupId>g</groupId><artifactId>a</artifactId></exclusion>.
				if (!validDependencyExclusions && line.equals("<exclusions>")) {
					validDependencyExclusions = true;
					exclusions = "";
					continue;
				}
				if (validDependencyExclusions && line.equals("</exclusions>")) {
					validDependencyExclusions = false;
					dependency.exclusions = exclusions;
					continue;
				}
				if (validDependencyExclusions) {
					exclusions += line;
				}
			}

		}
		reader.close();
		return dependencies;
	}

	/**
	 * Reads the first "<plugins>" block found, wherever it is nested. Coordinates are taken from
	 * any single-line tag inside a plugin, except lines within its configuration.
	 */
	private static List<Plugin> getPlugins(String projectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(projectPath, filename)), "UTF-8"));
		String line;
		List<Plugin> plugins = new ArrayList<Plugin>();
		boolean valid = false;
		boolean validPlugin = false;
		boolean validPluginConfiguration = false;
		Plugin plugin = null;
		String pluginConfiguration = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// 开始 plugins
			if (!valid && line.equals("<plugins>")) {
				valid = true;
				continue;
			}

			// 结束 plugins
			if (valid && line.equals("</plugins>")) {
				break;
			}

			if (valid) {
				// 开始 plugin
				if (!validPlugin && line.equals("<plugin>")) {
					validPlugin = true;
					plugin = new Plugin();
					continue;
				}
				// 结束 plugin
				if (validPlugin && line.equals("</plugin>")) {
					validPlugin = false;
					plugins.add(plugin);
					continue;
				}

				// 包装名称
				if (!validPluginConfiguration && line.startsWith("<groupId>") && line.endsWith("</groupId>")) {
					plugin.groupId = line.substring("<groupId>".length(), line.length() - "</groupId>".length());
				}
				// 项目名称
				if (!validPluginConfiguration && line.startsWith("<artifactId>") && line.endsWith("</artifactId>")) {
					plugin.artifactId = line.substring("<artifactId>".length(), line.length() - "</artifactId>".length());
				}
				// 版本
				if (!validPluginConfiguration && line.startsWith("<version>") && line.endsWith("</version>")) {
					plugin.version = line.substring("<version>".length(), line.length() - "</version>".length());
				}
				// 开始 configuration
				if (!validPluginConfiguration && line.equals("<configuration>")) {
					validPluginConfiguration = true;
					pluginConfiguration = "";
					continue;
				}
				// 结束 configuration
				if (validPluginConfiguration && line.equals("</configuration>")) {
					validPluginConfiguration = false;
					plugin.configuration = pluginConfiguration;
					continue;
				}
				if (validPluginConfiguration) {
					// The closing line is not appended because of the continue above; for the
					// lines <configuration>, <source>1.8</source>, </configuration> the stored
					// text is <source>1.8</source>.
					pluginConfiguration += line;
				}
			}

		}
		reader.close();
		return plugins;
	}

	/**
	 * Reads the first repositories block; each repository takes id, name and url from one-line
	 * tags, a later tag overwriting an earlier one in the same entry, and is added when its
	 * closing line is reached.
	 */
	private static List<Repository> getRepositories(String projectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(projectPath, filename)), "UTF-8"));
		String line;
		List<Repository> repositories = new ArrayList<Repository>();
		boolean valid = false;
		boolean validRepository = false;
		Repository repository = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// 开始 repositories
			if (!valid && line.equals("<repositories>")) {
				valid = true;
				continue;
			}

			// 结束 repositories
			if (valid && line.equals("</repositories>")) {
				break;
			}

			if (valid) {
				// 开始 repository
				if (!validRepository && line.equals("<repository>")) {
					validRepository = true;
					repository = new Repository();
					continue;
				}
				// 结束 repository
				if (validRepository && line.equals("</repository>")) {
					validRepository = false;
					repositories.add(repository);
					continue;
				}

				if (line.startsWith("<id>") && line.endsWith("</id>")) {
					repository.id = line.substring("<id>".length(), line.length() - "</id>".length());
				}
				if (line.startsWith("<name>") && line.endsWith("</name>")) {
					repository.name = line.substring("<name>".length(), line.length() - "</name>".length());
				}
				if (line.startsWith("<url>") && line.endsWith("</url>")) {
					repository.url = line.substring("<url>".length(), line.length() - "</url>".length());
				}

			}

		}
		reader.close();
		return repositories;
	}

	/**
	 * Same scan as getRepositories, applied to the pluginRepositories block and its
	 * pluginRepository entries.
	 */
	private static List<PluginRepository> getPluginRepositories(String projectPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(projectPath, filename)), "UTF-8"));
		String line;
		List<PluginRepository> pluginRepositories = new ArrayList<PluginRepository>();
		boolean valid = false;
		boolean validPluginRepository = false;
		PluginRepository pluginRepository = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// 开始 pluginRepositories
			if (!valid && line.equals("<pluginRepositories>")) {
				valid = true;
				continue;
			}

			// 结束 pluginRepositories
			if (valid && line.equals("</pluginRepositories>")) {
				break;
			}

			if (valid) {
				// 开始 pluginRepository
				if (!validPluginRepository && line.equals("<pluginRepository>")) {
					validPluginRepository = true;
					pluginRepository = new PluginRepository();
					continue;
				}
				// 结束 pluginRepository
				if (validPluginRepository && line.equals("</pluginRepository>")) {
					validPluginRepository = false;
					pluginRepositories.add(pluginRepository);
					continue;
				}

				if (line.startsWith("<id>") && line.endsWith("</id>")) {
					pluginRepository.id = line.substring("<id>".length(), line.length() - "</id>".length());
				}
				if (line.startsWith("<name>") && line.endsWith("</name>")) {
					pluginRepository.name = line.substring("<name>".length(), line.length() - "</name>".length());
				}
				if (line.startsWith("<url>") && line.endsWith("</url>")) {
					pluginRepository.url = line.substring("<url>".length(), line.length() - "</url>".length());
				}

			}

		}
		reader.close();
		return pluginRepositories;
	}

	/**
	 * Shared coordinates for the project, dependencies and plugins.
	 */
	static class Maven {
		String groupId;
		String artifactId;
		String version;

		/**
		 * 判断是否相同
		 */
		@Override
		public boolean equals(Object obj) {

			// Two objects are equal only when they are of exactly the same class and have equal
			// groupId and artifactId; version is not compared.
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			Maven maven = (Maven) obj;
			if (!groupId.equals(maven.groupId)) {
				return false;
			}
			if (!artifactId.equals(maven.artifactId)) {
				return false;
			}
			return true;
		}
	}

	static class Project extends Maven {
	}

	/**
	 * scope and exclusions stay null unless the source dependency declares them, and exclusions
	 * holds raw inner XML.
	 */
	static class Dependency extends Maven {
		String scope;
		String exclusions;
	}

	/**
	 * configuration holds the raw inner XML of the plugin's configuration block, joined without
	 * line breaks.
	 */
	static class Plugin extends Maven {
		String configuration;
	}

	/**
	 * Fields are filled from the one-line id, name and url tags of a single repository entry and
	 * stay null when a tag is absent.
	 */
	static class Repository {
		String id;
		String name;
		String url;
	}

	static class PluginRepository {
		String id;
		String name;
		String url;
	}

}
