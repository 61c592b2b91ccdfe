/*
 * Walks the folder named by the first argument and, for each .class file, reads it with ASM,
 * renames the three support-v4 pager types to their androidx names wherever they occur, and writes
 * the result over the same file.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.Map;
import java.util.stream.Stream;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Rewrites support-v4's ViewPager and PagerAdapter to androidx in the class files under a folder. */
public class Remap {
    public static void main(String[] args) throws IOException {
        Remapper names = new SimpleRemapper(Map.of(
                "android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager",
                "android/support/v4/view/ViewPager$OnPageChangeListener", "androidx/viewpager/widget/ViewPager$OnPageChangeListener",
                "android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"));
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(f));
                // Flags 0 on reader and writer copy the existing frames and max sizes, renamed by
                // the remapper, so nothing is recomputed and no class has to be loaded.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, names), 0);
                Files.write(f, writer.toByteArray());
            }
        }
    }
}
