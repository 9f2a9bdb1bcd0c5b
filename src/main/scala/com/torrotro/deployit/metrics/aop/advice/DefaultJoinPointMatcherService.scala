/*
 * Builds the Byte Buddy matcher that decides which methods receive advice from a configured join
 * point. Pattern join points match method names by regular expression, or match all public methods
 * when the pattern is "*". List join points match any exact name in the list.
 */
package com.torrotro.deployit.metrics.aop.advice

import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.matcher.ElementMatcher
import net.bytebuddy.matcher.ElementMatchers.{isMethod, isPublic, named, nameMatches}
import com.torrotro.deployit.metrics.config.model.MethodJoinPoint
import com.torrotro.deployit.metrics.config.model.MethodListJoinPoint
import com.torrotro.deployit.metrics.config.model.MethodPatternJoinPoint
import org.springframework.stereotype.Service

@Service
class DefaultJoinPointMatcherService extends JoinPointMatcherService {
  def build(joinPoint: MethodJoinPoint): ElementMatcher[_ >: MethodDescription] = joinPoint match {
    case mpjp: MethodPatternJoinPoint if "*" == mpjp.pattern => isMethod[MethodDescription] and isPublic[MethodDescription]
    case mpjp: MethodPatternJoinPoint => isMethod[MethodDescription] and nameMatches[MethodDescription](mpjp.pattern)
    case mljp: MethodListJoinPoint =>
      // Exact-name matchers are joined with or and then restricted to methods; an empty list makes
      // reduce throw UnsupportedOperationException.
      mljp.list.map {
        name => named[MethodDescription](name)
      }.reduce(
        _ or _
      ) and isMethod[MethodDescription]
  }
}
