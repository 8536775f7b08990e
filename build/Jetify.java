/*
 * Rewrites class files so their references to old support library names point to the AndroidX
 * names instead. main walks the input directory, and for every .class file it passes the bytes
 * through an ASM ClassRemapper into a ClassWriter, then writes the result under the output
 * directory at the same relative path. The anonymous Remapper rewrites every internal class name
 * it is given, using the first MAP entry whose left side is a prefix of that name. args[0] is the
 * classes directory and args[1] the output directory.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Build step, as Android's Jetifier does: rewrites the classes of a library built on the old
 * support library (the onboarder) to the AndroidX names of the same classes.
 * Usage: java -cp asm.jar:asm-commons.jar build/Jetify.java <classes dir> <output dir>
 */
public class Jetify {
    /**
     * Pairs of old prefix and new prefix, tried in order, and the first match wins. An entry
     * ending in '/' moves a whole package. The others match a class name and any name that starts
     * with it, so "android/support/v4/view/ViewPager" also rewrites nested names such as
     * "android/support/v4/view/ViewPager$LayoutParams".
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v7/app/", "androidx/appcompat/app/"},
        {"android/support/v7/widget/CardView", "androidx/cardview/widget/CardView"},
    };

    public static void main(String[] args) throws Exception {
        Path in = Paths.get(args[0]);
        Path outDir = Paths.get(args[1]);
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] m : MAP) {
                    if (name.startsWith(m[0])) {
                        // Only the matched prefix is replaced and the rest is kept:
                        // "android/support/v7/app/AppCompatActivity" becomes
                        // "androidx/appcompat/app/AppCompatActivity".
                        return m[1] + name.substring(m[0].length());
                    }
                }
                // A name that matches no entry, such as "java/lang/String", is returned unchanged.
                return name;
            }
        };
        try (Stream<Path> files = Files.walk(in)) {
            // The stream is turned into an Iterable so that a plain for loop can let the
            // IOExceptions from reading and writing propagate, which a forEach lambda could not
            // do.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Flag 0 asks the writer to compute neither maximum stack sizes nor frames. The
                // ones read from the input are copied through, which is enough because only names
                // change.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(Files.readAllBytes(p)).accept(new ClassRemapper(writer, remapper), 0);
                // Relativizing against the input root keeps the package directory layout under the
                // output directory.
                Path out = outDir.resolve(in.relativize(p).toString());
                // Creates the missing parent directories of the output tree, and does nothing for
                // those that already exist.
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
