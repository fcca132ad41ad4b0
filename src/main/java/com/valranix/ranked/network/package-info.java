@ParametersAreNonnullByDefault
package com.valranix.ranked.network;

import javax.annotation.ParametersAreNonnullByDefault;
