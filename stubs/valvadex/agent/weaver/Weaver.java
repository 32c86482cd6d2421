// Stand-in for the Valvadex agent (not served anywhere): a plain weaver, started by -javaagent.
// A class that has a @Weaving twin of the same name in the agent's classes loads as itself plus the weave:
// a weave method takes the place of the method of the same name and descriptor, which stays under another name,
// and OriginMethod.call*() becomes the call of that original with the arguments as they stand.
package valvadex.agent.weaver;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

public class Weaver implements ClassFileTransformer {
	static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	final Set<String> weaves = new HashSet<>();

	public static void premain(String args, Instrumentation inst) throws Exception {
		Weaver weaver = new Weaver();
		// the weave classes are those of the agent's own code source, a jar or a folder
		Path src = Path.of(Weaver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path root = Files.isDirectory(src) ? src : FileSystems.newFileSystem(src).getPath("/");
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = root.relativize(p).toString();
				if (name.endsWith(".class") && isWeave(node(Files.readAllBytes(p)))) {
					weaver.weaves.add(name.substring(0, name.length() - 6).replace('\\', '/'));
				}
			}
		}
		inst.addTransformer(weaver);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> cls, ProtectionDomain pd, byte[] bytes) {
		if (loader == null || !weaves.contains(className)) return null;
		try {
			// the class path handed in whichever of the two it found first: read both
			ClassNode origin = null, weave = null;
			for (URL url : Collections.list(loader.getResources(className + ".class"))) {
				try (InputStream in = url.openStream()) {
					ClassNode c = node(in.readAllBytes());
					if (isWeave(c)) weave = c;
					else if (origin == null) origin = c;
				}
			}
			return origin == null || weave == null ? null : weave(origin, weave);
		} catch (Throwable t) {
			Logger.println("WEAVER", className, t);
			return null;
		}
	}

	static byte[] weave(ClassNode origin, ClassNode weave) {
		for (MethodNode m : weave.methods) {
			if (m.name.startsWith("<")) continue;
			for (MethodNode o : origin.methods) {
				if (o.name.equals(m.name) && o.desc.equals(m.desc)) {
					o.name = m.name + "$valvadex_origin";
					o.access = o.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
					callOrigin(origin.name, m, o);
					break;
				}
			}
			origin.methods.add(m);
		}
		origin.fields.addAll(weave.fields);
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		origin.accept(cw);
		return cw.toByteArray();
	}

	// each OriginMethod.call*() becomes the call of the original with the method's arguments
	static void callOrigin(String owner, MethodNode m, MethodNode o) {
		boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN)) continue;
			InsnList call = new InsnList();
			int slot = 0;
			if (!isStatic) call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
			for (Type t : Type.getArgumentTypes(m.desc)) {
				call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
				slot += t.getSize();
			}
			call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, o.name, o.desc, false));
			m.instructions.insert(insn, call);
			m.instructions.remove(insn);
		}
	}

	static ClassNode node(byte[] bytes) {
		ClassNode c = new ClassNode();
		new ClassReader(bytes).accept(c, 0);
		return c;
	}

	static boolean isWeave(ClassNode c) {
		if (c.invisibleAnnotations != null) {
			for (AnnotationNode a : c.invisibleAnnotations) {
				if (a.desc.equals(WEAVING)) return true;
			}
		}
		return false;
	}
}
