/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal;

/** Loose configuration, which a cloud server does not support. */
public class LooseConfigGenerator {
}
