/*
 * Changes the running log4j2 setup in one of three ways: it reloads the setup from a file, sets
 * the level of a logger, or attaches an extra console appender to the root logger. To add the
 * appender, the code takes the configuration of the current LoggerContext, builds and starts the
 * appender, and registers it both there and on the root logger. It then refreshes the loggers so
 * that the change takes effect.
 */
package com.lanbelor.generalpurpose.stl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Configuration helpers for log4j2.
 */
public class Log4jUtils
{
  /** (Re)configures log4j2 from the given configuration file. */
  public static void configureFile(File file) throws IOException
  {
    if (!file.isFile())
    {
      throw new FileNotFoundException("log4j configuration file not found: " + file.getAbsolutePath());
    }
    Configurator.reconfigure(file.toURI());
  }

  public static void setLogLevel(String loggerName, Level level)
  {
    Configurator.setLevel(loggerName, level);
  }

  /** Adds a console appender with the given pattern to the root logger, passing events of the level and above. */
  public static void addConsoleAppender(String pattern, Level level)
  {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration cfg = ctx.getConfiguration();
    // The name includes the pattern, so each pattern gives a distinct appender name.
    Appender appender = ConsoleAppender.newBuilder().setName("console-" + pattern)
        .setLayout(PatternLayout.newBuilder().withPattern(pattern).withConfiguration(cfg).build())
        .setConfiguration(cfg).build();
    appender.start();
    cfg.addAppender(appender);
    cfg.getRootLogger().addAppender(appender, level, null);
    // Without this step, existing loggers keep their old appender set and the new appender
    // receives no events.
    ctx.updateLoggers();
  }
}
