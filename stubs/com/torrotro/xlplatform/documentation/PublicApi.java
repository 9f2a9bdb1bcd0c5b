// Stand-in for the maker's documentation library (xlplatform.documentation): marks an interface or
// class as part of the published API, so documentation tools can find it.
package com.torrotro.xlplatform.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PublicApi {
}
