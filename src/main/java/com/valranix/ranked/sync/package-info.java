/**
 * Method parameters across this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.sync;

import javax.annotation.ParametersAreNonnullByDefault;
