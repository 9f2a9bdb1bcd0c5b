package com.torrotro.deployit.plugin.stitch.configuration.git

import java.io.File
import java.util.regex.Matcher

import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryException
import com.torrotro.deployit.plugin.stitch.service.engine.util.SourceUtils.getCredentialsProvider
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil
import org.eclipse.jgit.api.{CloneCommand, Git, LsRemoteCommand}
import org.eclipse.jgit.transport.{RefSpec, SshTransport, Transport}

import scala.jdk.CollectionConverters._

object GitAuthenticationStrategies {

  private val strategies: List[GitAuthenticationStrategy] = List(
    UsernameAndPasswordAuthenticationStrategy,
    SshAuthenticationStrategy
  )

  def cloneGitRepositoryWithAuthentication(source: GitSource, configRoot: File): CloneCommand = {
    cloneGitRepositoryWithAuthentication(GitUserCredentials(source), source, configRoot)
  }

  def cloneGitRepositoryWithAuthentication(credentials: GitUserCredentials, source: GitSource, configRoot: File): CloneCommand = {
    strategies.find(_.matches(credentials, source.repositoryUrl)).getOrElse(PublicGitStrategy)
      .cloneRepoWithAuthentication(credentials, source, configRoot)
  }

  def pushGitRepositoryWithAuthentication(git: Git, source: GitSource, configRoot: File, refSpecs: List[RefSpec]): Unit = {
    pushGitRepositoryWithAuthentication(git, GitUserCredentials(source), source, configRoot, refSpecs)
  }

  def pushGitRepositoryWithAuthentication(git: Git, credentials: GitUserCredentials, source: GitSource, configRoot: File, refSpecs: List[RefSpec]): Unit = {
    // Unlike clone and list, this runs the push; with the public fallback it ends in a
    // StitchRepositoryException.
    strategies.find(_.matches(credentials, source.repositoryUrl))
      .getOrElse(PublicGitStrategy)
      .pushWithAuthentication(git, credentials, configRoot, refSpecs)
  }

  def listWithAuthentication(credentials: GitUserCredentials, repositoryUrl: String, configRoot: File): LsRemoteCommand = {
    strategies.find(_.matches(credentials, repositoryUrl))
      .getOrElse(PublicGitStrategy)
      .listWithAuthentication(credentials, repositoryUrl, configRoot)
  }

}

trait GitAuthenticationStrategy {

  def matches(credentials: GitUserCredentials, url: String): Boolean

  /**
   * Builds credentials from the source and defers to the three-argument version, so overrides of
   * that version apply here too.
   */
  def cloneRepoWithAuthentication(source: GitSource, configRoot: File): CloneCommand = cloneRepoWithAuthentication(GitUserCredentials(source), source, configRoot)

  def cloneRepoWithAuthentication(credentials: GitUserCredentials, source: GitSource, configRoot: File): CloneCommand = {
    // Sets only the URI; the HTTP strategy calls this via super and adds a credentials provider,
    // while the SSH strategy builds its own command.
    Git.cloneRepository().setURI(source.repositoryUrl)
  }

  def hasUsernameAndPassword(credentials: GitUserCredentials, url: String): Boolean = {
    // Both values must be non-nil here; the SSH strategy overrides this so the username may come
    // from the URL instead.
    StringUtil.isNotNil(credentials.username) && StringUtil.isNotNil(credentials.password)
  }

  def pushWithAuthentication(git: Git, gitSource: GitSource, configRoot: File, refSpecs: List[RefSpec]): Unit = {
    pushWithAuthentication(git, GitUserCredentials(gitSource), configRoot, refSpecs)
  }

  def pushWithAuthentication(git: Git, credentials: GitUserCredentials, configRoot: File, refSpecs: List[RefSpec]): Unit

  def listWithAuthentication(credentials: GitUserCredentials, repositoryUrl: String, configRoot: File): LsRemoteCommand = {
    Git.lsRemoteRepository().setRemote(repositoryUrl)
  }
}

object PublicGitStrategy extends GitAuthenticationStrategy {
  /**
   * Not in the strategies list and never matching, so it is used only as the fallback; clone and
   * list keep the unauthenticated trait defaults.
   */
  override def matches(credentials: GitUserCredentials, url: String): Boolean = false

  override def pushWithAuthentication(git: Git, credentials: GitUserCredentials, configRoot: File, refSpecs: List[RefSpec]): Unit = {
    // A push without credentials is refused up front rather than attempted.
    throw new StitchRepositoryException("Authentication is required for pushing the commit to public repo!!")
  }

}

object UsernameAndPasswordAuthenticationStrategy extends GitAuthenticationStrategy {
  /**
   * Accepts http or https, a colon with optional //, a path of word characters and . @ : / - ~,
   * then an optional .git and trailing slash; git@host:repo.git does not match.
   */
  val httpUrlRegex = """^(http(s)?)(:(//)?)([\w\.@\:/\-~]+)(\.git)?(/)?$""".r

  override def matches(credentials: GitUserCredentials, url: String): Boolean = {
    hasUsernameAndPassword(credentials, url) && httpUrlRegex.pattern.matcher(url).matches()
  }

  override def cloneRepoWithAuthentication(credentials: GitUserCredentials, source: GitSource, configRoot: File): CloneCommand = {
    super.cloneRepoWithAuthentication(credentials, source, configRoot).setCredentialsProvider(getCredentialsProvider(credentials))
  }

  override def pushWithAuthentication(git: Git, credentials: GitUserCredentials, configRoot: File, refSpecs: List[RefSpec]): Unit = {
    // Runs the push right away, so errors thrown by call() reach the caller.
    git.push().setRefSpecs(refSpecs.asJava).setCredentialsProvider(getCredentialsProvider(credentials.username, credentials.password)).call()
  }

  override def listWithAuthentication(credentials: GitUserCredentials, repositoryUrl: String, configRoot: File): LsRemoteCommand = {
    super.listWithAuthentication(credentials: GitUserCredentials, repositoryUrl: String, configRoot: File)
      .setCredentialsProvider(getCredentialsProvider(credentials))
  }

}

object SshAuthenticationStrategy extends GitAuthenticationStrategy {
  /**
   * Requires the literal ssh or a user@host prefix before the colon, so a bare host:path URL
   * without a user never selects this strategy.
   */
  val sshUrlRegex = """^((ssh)|([\w._\-]+@[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]))(:(//)?)([\w.@:/\-~]+)(\.git)?(/)?$""".r
  val fullUrlRegex = """^(ssh://)(?:(?:([^/:]+)(?::([^\\/]+))?@)?((?:[^\\/:]+)|(?:\[[0-9a-f:]+\]))(?::(\d*))?((?:/~(?:[^\\/]+))?(?:[\\/])|$))?(.+)?$""".r
  /**
   * For scp-like user@host:path URLs: group 1 is the user, 3 a host of at least two characters, 4
   * the path.
   */
  val scpUrlRegex = """^(?:([^/:]+)(?::([^\\/]+))?@)?([^\\/:]{2,}):([\\/]?(?:(?:[^\\/]+[\\/]+)*[^\\/]+[\\/]*))$""".r

  override def matches(credentials: GitUserCredentials, url: String): Boolean = {
    // True for password login or for key login when a private key is set; both paths need
    // sshUrlRegex to match.
    usernameAndPasswordSsh(credentials, url) || privateKeySsh(credentials, url)
  }

  private def usernameAndPasswordSsh(credentials: GitUserCredentials, url: String): Boolean = {
    hasUsernameAndPassword(credentials, url) && sshUrlRegex.pattern.matcher(url).matches()
  }

  override def hasUsernameAndPassword(credentials: GitUserCredentials, url: String): Boolean = {
    hasUsername(credentials, url) && StringUtil.isNotNil(credentials.password)
  }

  private def hasUsername(credentials: GitUserCredentials, url: String) = scpUrlHasUser(url) || fullUrlHasUser(url) || StringUtil.isNotNil(credentials.username)

  private def privateKeySsh(credentials: GitUserCredentials, url: String): Boolean = {
    sshUrlRegex.pattern.matcher(url).matches() && StringUtil.isNotNil(credentials.privateKey)
  }

  override def cloneRepoWithAuthentication(credentials: GitUserCredentials, source: GitSource, configRoot: File): CloneCommand = {
    Git.cloneRepository()
      .setTransportConfigCallback((transport: Transport) => transport match {
        case sshTransport: SshTransport =>
          sshTransport.setSshSessionFactory(new EnvironmentIndependentSshSessionFactory(credentials, configRoot))
      })
      .setURI(getSshUri(credentials, source.repositoryUrl))
  }

  // Puts the credentials' username into the URL when the URL itself carries none
  private def getSshUri(credentials: GitUserCredentials, repositoryUrl: String) = {
    // These matchers are passed on unmatched; the matches() call inside the has-user helpers is
    // what fills their groups.
    val urlMatcher = fullUrlRegex.pattern.matcher(repositoryUrl)
    val scpMatcher = scpUrlRegex.pattern.matcher(repositoryUrl)
    if (fullUrlRegex.pattern.matcher(repositoryUrl).matches()) {
      populateFullUrlWithUser(urlMatcher, credentials, repositoryUrl)
    }
    else if (scpUrlRegex.pattern.matcher(repositoryUrl).matches()) {
      populateScpUrlWithUser(scpMatcher, credentials, repositoryUrl)
    }
    else {
      repositoryUrl
    }
  }

  private def populateFullUrlWithUser(matcher: Matcher, credentials: GitUserCredentials, repositoryUrl: String): String = {

    if (!fullUrlHasUser(matcher) && StringUtil.isNotNil(credentials.username)) {
      val usernameIndex = matcher.end(1)
      repositoryUrl.patch(usernameIndex, s"${credentials.username}@", 0)
    } else {
      repositoryUrl
    }
  }

  private def populateScpUrlWithUser(matcher: Matcher, credentials: GitUserCredentials, repositoryUrl: String): String = {
    if (!scpUrlHasUser(matcher) && StringUtil.isNotNil(credentials.username)) {
      // host:org/repo.git with username deploy becomes deploy@host:org/repo.git.
      credentials.username + "@" + repositoryUrl
    } else {
      repositoryUrl
    }
  }

  private def fullUrlHasUser(matcher: Matcher): Boolean = {
    // A URL that does not fit the form, or an empty user group, counts as having no user.
    matcher.matches() && StringUtil.isNotNil(matcher.group(2))
  }

  private def fullUrlHasUser(url: String): Boolean = {
    fullUrlHasUser(fullUrlRegex.pattern.matcher(url))
  }

  private def scpUrlHasUser(matcher: Matcher): Boolean = {
    matcher.matches() && StringUtil.isNotNil(matcher.group(1))
  }

  private def scpUrlHasUser(url: String): Boolean = {
    scpUrlHasUser(scpUrlRegex.pattern.matcher(url))
  }

  override def pushWithAuthentication(git: Git, credentials: GitUserCredentials, configRoot: File, refSpecs: List[RefSpec]): Unit = {
    // No URL rewriting happens here; the push goes to the remote already configured in the given
    // repository.
    git.push().setRefSpecs(refSpecs.asJava).setTransportConfigCallback((transport: Transport) => transport match {
      case sshTransport: SshTransport =>
        sshTransport.setSshSessionFactory(new EnvironmentIndependentSshSessionFactory(credentials, configRoot))
    }).call()

  }

  override def listWithAuthentication(credentials: GitUserCredentials, repositoryUrl: String, configRoot: File): LsRemoteCommand = {
    Git.lsRemoteRepository()
      .setTransportConfigCallback((transport: Transport) => transport match {
        case sshTransport: SshTransport =>
          sshTransport.setSshSessionFactory(new EnvironmentIndependentSshSessionFactory(credentials, configRoot))
      })
      .setRemote(getSshUri(credentials, repositoryUrl))
  }
}
