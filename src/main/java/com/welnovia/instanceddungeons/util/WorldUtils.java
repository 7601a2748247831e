/*
 * Copies a world folder on disk to a folder under the server's world container. planWorldCopy
 * locates the source folder by trying a list of likely paths and then scanning dimensions folders,
 * and it fixes the target path. copyWorld then clears any existing target, copies the tree while
 * skipping lock and world identity files, and deletes those files from the target if any are
 * present. Problems come back as a CopyWorldResult instead of thrown exceptions, with every
 * checked path kept for the error message.
 */
package com.welnovia.instanceddungeons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class WorldUtils {

    /**
     * Plans and copies in one step. Call planWorldCopy and copyWorld(CopyWorldPlan) separately to
     * inspect the chosen folders before copying.
     */
    public static CopyWorldResult copyWorld(String sourceWorldName, String targetWorldName) {
        return copyWorld(planWorldCopy(sourceWorldName, targetWorldName));
    }

    /**
     * Resolves paths only and changes nothing on disk. The source folder is null when no candidate
     * exists, and copyWorld reports that as a failure.
     */
    public static CopyWorldPlan planWorldCopy(String sourceWorldName, String targetWorldName) {
        SourceWorldResolution sourceResolution = resolveSourceWorldFolder(sourceWorldName);
        File sourceFolder = sourceResolution.folder();
        File targetFolder = resolveTargetWorldFolder(sourceFolder, targetWorldName);
        return new CopyWorldPlan(sourceWorldName, targetWorldName, sourceFolder, targetFolder, sourceResolution.checkedPaths());
    }

    /**
     * Existing content at the target is deleted before copying. An IOException partway through
     * leaves the target partly deleted or partly copied, and the exception is returned as the
     * cause.
     */
    public static CopyWorldResult copyWorld(CopyWorldPlan copyPlan) {
        if (copyPlan == null) {
            return CopyWorldResult.failed("Copy plan is null.");
        }

        File sourceFolder = copyPlan.sourceFolder();
        File targetFolder = copyPlan.targetFolder();
        // A missing source is reported with the world name and every path that was checked.
        if (sourceFolder == null || !sourceFolder.exists()) {
            return CopyWorldResult.failed(
                    "Source world folder does not exist for world '" + copyPlan.sourceWorldName() + "'. Checked: " + copyPlan.checkedPaths()
            );
        }

        try {
            if (targetFolder.exists()) {
                deleteWorld(targetFolder);
            }
            copyDirectory(sourceFolder.toPath(), targetFolder.toPath());
        } catch (IOException e) {
            return CopyWorldResult.failed(
                    "Could not copy world from " + sourceFolder.getAbsolutePath() + " to " + targetFolder.getAbsolutePath() + ": " + e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e
            );
        }

        // Each of these three files is deleted here if present, even though copyDirectory skips
        // them. A delete that fails turns the result into a failure although the data was copied.
        // uid.dat holds a world's UUID, so a copy that kept it would carry its source's UUID.
        File uidFile = new File(targetFolder, "uid.dat");
        if (uidFile.exists() && !uidFile.delete()) {
            return CopyWorldResult.failed("World copied, but failed to delete uid.dat at: " + uidFile.getAbsolutePath());
        }

        File paperWorldMeta = new File(targetFolder, "paper-world.yml");
        if (paperWorldMeta.exists() && !paperWorldMeta.delete()) {
            return CopyWorldResult.failed("World copied, but failed to delete paper-world.yml at: " + paperWorldMeta.getAbsolutePath());
        }

        File paperMetadata = new File(new File(new File(targetFolder, "data"), "paper"), "metadata.dat");
        if (paperMetadata.exists() && !paperMetadata.delete()) {
            return CopyWorldResult.failed("World copied, but failed to delete metadata.dat at: " + paperMetadata.getAbsolutePath());
        }

        return CopyWorldResult.success(targetFolder);
    }

    /**
     * Returns every existing directory among the candidate paths, in candidate order. Null or
     * blank names give an empty set.
     */
    public static Set<File> resolveExistingWorldFolders(String worldName) {
        Set<File> results = new LinkedHashSet<>();
        if (worldName == null || worldName.isBlank()) {
            return results;
        }

        Set<String> checkedPaths = new LinkedHashSet<>();
        Set<File> candidates = new LinkedHashSet<>();

        // A loaded world adds its reported folder and paths built from its name and its namespaced
        // key, such as dimensions/<namespace>/<key> under the container.
        World loaded = Bukkit.getWorld(worldName);
        if (loaded != null) {
            addCandidate(candidates, checkedPaths, loaded.getWorldFolder());
            addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), loaded.getName()));
            addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), loaded.getKey().getKey()));
            addCandidate(candidates, checkedPaths, new File(new File(new File(Bukkit.getWorldContainer(), "dimensions"), loaded.getKey().getNamespace()), loaded.getKey().getKey()));
        }

        // The plain name and its lower-case form are each tried directly under the container,
        // under worlds, and under dimensions/minecraft. A path already in the set is not added
        // twice.
        addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), worldName));
        addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), worldName.toLowerCase(Locale.ROOT)));
        addCandidate(candidates, checkedPaths, new File(new File(Bukkit.getWorldContainer(), "worlds"), worldName));
        addCandidate(candidates, checkedPaths, new File(new File(Bukkit.getWorldContainer(), "worlds"), worldName.toLowerCase(Locale.ROOT)));
        addCandidate(candidates, checkedPaths, new File(new File(new File(Bukkit.getWorldContainer(), "dimensions"), "minecraft"), worldName));
        addCandidate(candidates, checkedPaths, new File(new File(new File(Bukkit.getWorldContainer(), "dimensions"), "minecraft"), worldName.toLowerCase(Locale.ROOT)));

        for (File candidate : candidates) {
            if (candidate.exists() && candidate.isDirectory()) {
                results.add(candidate);
            }
        }
        return results;
    }

    /**
     * Works like resolveExistingWorldFolders but stops at the first existing directory, and for a
     * loaded world it also tries worlds/<name> and worlds/<key>. When no fixed candidate exists,
     * discovered dimension folders are added to the checked list one by one, so the returned
     * string lists exactly what was tried.
     */
    private static SourceWorldResolution resolveSourceWorldFolder(String sourceWorldName) {
        Set<String> checkedPaths = new LinkedHashSet<>();
        Set<File> candidates = new LinkedHashSet<>();

        World loaded = Bukkit.getWorld(sourceWorldName);
        if (loaded != null) {
            addCandidate(candidates, checkedPaths, loaded.getWorldFolder());
            addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), loaded.getName()));
            addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), loaded.getKey().getKey()));
            addCandidate(candidates, checkedPaths, new File(new File(new File(Bukkit.getWorldContainer(), "dimensions"), loaded.getKey().getNamespace()), loaded.getKey().getKey()));
            addCandidate(candidates, checkedPaths, new File(new File(Bukkit.getWorldContainer(), "worlds"), loaded.getName()));
            addCandidate(candidates, checkedPaths, new File(new File(Bukkit.getWorldContainer(), "worlds"), loaded.getKey().getKey()));
        }

        addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), sourceWorldName));
        addCandidate(candidates, checkedPaths, new File(Bukkit.getWorldContainer(), sourceWorldName.toLowerCase()));
        addCandidate(candidates, checkedPaths, new File(new File(new File(Bukkit.getWorldContainer(), "dimensions"), "minecraft"), sourceWorldName.toLowerCase()));
        addCandidate(candidates, checkedPaths, new File(new File(new File(Bukkit.getWorldContainer(), "dimensions"), "minecraft"), sourceWorldName));
        addCandidate(candidates, checkedPaths, new File(new File(Bukkit.getWorldContainer(), "worlds"), sourceWorldName));
        addCandidate(candidates, checkedPaths, new File(new File(Bukkit.getWorldContainer(), "worlds"), sourceWorldName.toLowerCase()));

        for (File candidate : candidates) {
            if (candidate.exists() && candidate.isDirectory()) {
                return new SourceWorldResolution(candidate, String.join(" | ", checkedPaths));
            }
        }

        for (File discovered : discoverDimensionCandidates(Bukkit.getWorldContainer(), sourceWorldName)) {
            addCandidate(candidates, checkedPaths, discovered);
            if (discovered.exists() && discovered.isDirectory()) {
                return new SourceWorldResolution(discovered, String.join(" | ", checkedPaths));
            }
        }

        return new SourceWorldResolution(null, String.join(" | ", checkedPaths));
    }

    /**
     * Searches container/dimensions and the dimensions folder of each direct child directory of
     * the container, matching folder names case-insensitively. For example, "Dungeon" matches
     * world/dimensions/minecraft/dungeon.
     */
    private static List<File> discoverDimensionCandidates(File worldContainer, String sourceWorldName) {
        List<File> matches = new ArrayList<>();
        if (worldContainer == null || sourceWorldName == null || sourceWorldName.isBlank()) {
            return matches;
        }

        String targetName = sourceWorldName.toLowerCase(Locale.ROOT);
        collectDimensionCandidates(new File(worldContainer, "dimensions"), targetName, matches);

        // listFiles returns null when the folder cannot be listed, and in that case the scan adds
        // nothing.
        File[] directChildren = worldContainer.listFiles(File::isDirectory);
        if (directChildren != null) {
            for (File child : directChildren) {
                collectDimensionCandidates(new File(child, "dimensions"), targetName, matches);
            }
        }

        return matches;
    }

    /**
     * Looks exactly two levels down, at <namespace>/<dimension>, and deeper folders are not
     * searched. Every match is kept, in the order that listFiles returns them.
     */
    private static void collectDimensionCandidates(File dimensionsFolder, String targetName, List<File> matches) {
        if (dimensionsFolder == null || !dimensionsFolder.isDirectory()) {
            return;
        }

        File[] namespaces = dimensionsFolder.listFiles(File::isDirectory);
        if (namespaces == null) {
            return;
        }

        for (File namespace : namespaces) {
            File[] dimensions = namespace.listFiles(File::isDirectory);
            if (dimensions == null) {
                continue;
            }

            for (File dimension : dimensions) {
                if (dimension.getName().toLowerCase(Locale.ROOT).equals(targetName)) {
                    matches.add(dimension);
                }
            }
        }
    }

    /**
     * The target always sits directly under the world container under the given name, wherever the
     * source was found.
     */
    private static File resolveTargetWorldFolder(File sourceFolder, String targetWorldName) {
        return new File(Bukkit.getWorldContainer(), targetWorldName);
    }

    /**
     * Null candidates are dropped. Each candidate's absolute path is recorded so that failure
     * messages show what was tried.
     */
    private static void addCandidate(Set<File> candidates, Set<String> checkedPaths, File candidate) {
        if (candidate == null) {
            return;
        }

        candidates.add(candidate);
        checkedPaths.add(candidate.getAbsolutePath());
    }

    /**
     * Deletes each file when it is visited and each directory after its contents, so directories
     * are empty when removed. A missing folder is a no-op, and the first failing delete throws,
     * with earlier deletions already done.
     */
    public static void deleteWorld(File worldFolder) throws IOException {
        if (!worldFolder.exists()) return;

        Path directory = worldFolder.toPath();
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void copyDirectory(Path source, Path target) throws IOException {
        // Mirrors each source directory under the target by its relative path before the files of
        // that directory are copied into it.
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path targetDir = target.resolve(source.relativize(dir));
                String dirName = dir.getFileName().toString();
                if (dirName.equals("session.lock")) {
                    return FileVisitResult.SKIP_SUBTREE; // Skip locked folder completely
                }
                try {
                    Files.createDirectories(targetDir);
                } catch (FileAlreadyExistsException e) {
                    // Skip if folder already exists
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String fileName = file.getFileName().toString();
                // Backslashes become slashes so that the relative path compares the same on
                // Windows, and lower case makes the comparison case-insensitive.
                String relative = source.relativize(file).toString().replace('\\', '/').toLowerCase(Locale.ROOT);
                // The three file names are skipped at any depth, while metadata.dat is skipped
                // only at data/paper relative to the world root.
                if (fileName.equalsIgnoreCase("session.lock") || fileName.equalsIgnoreCase("uid.dat") || fileName.equalsIgnoreCase("paper-world.yml") ||
                        "data/paper/metadata.dat".equals(relative)) {
                    return FileVisitResult.CONTINUE; // Skip lock and world identity files
                }

                Path targetFile = target.resolve(source.relativize(file));
                // REPLACE_EXISTING overwrites a file already present at the target path instead of
                // throwing FileAlreadyExistsException.
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Outcome of a copy. A success carries the target folder with a null message and cause. A
     * failure carries a message, an optional cause and a null folder.
     */
    public static class CopyWorldResult {
        private final boolean success;
        private final String errorMessage;
        private final Throwable cause;
        private final File targetFolder;

        private CopyWorldResult(boolean success, String errorMessage, Throwable cause, File targetFolder) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.cause = cause;
            this.targetFolder = targetFolder;
        }

        public static CopyWorldResult success(File targetFolder) {
            return new CopyWorldResult(true, null, null, targetFolder);
        }

        public static CopyWorldResult failed(String errorMessage) {
            return new CopyWorldResult(false, errorMessage, null, null);
        }

        public static CopyWorldResult failed(String errorMessage, Throwable cause) {
            return new CopyWorldResult(false, errorMessage, cause, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Throwable getCause() {
            return cause;
        }

        public File getTargetFolder() {
            return targetFolder;
        }
    }

    /**
     * The folder found, or null, plus every checked absolute path joined with " | ".
     */
    private record SourceWorldResolution(File folder, String checkedPaths) {
    }

    /**
     * Inputs and resolved folders of a copy. checkedPaths is the joined list that is reported when
     * sourceFolder is null or missing.
     */
    public record CopyWorldPlan(String sourceWorldName, String targetWorldName, File sourceFolder, File targetFolder, String checkedPaths) {
    }
}
