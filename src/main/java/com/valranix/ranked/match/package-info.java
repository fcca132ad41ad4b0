@ParametersAreNonnullByDefault
package com.valranix.ranked.match;

import javax.annotation.ParametersAreNonnullByDefault;
