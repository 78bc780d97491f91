package types;

import java.util.List;

/**
 * Describes a call shape: return type, ordered arguments and a variadic flag.
 */
public interface Signature {

  boolean isVararg();

  TypeInfo getReturnType();

  List<Argument> getArguments();
}
