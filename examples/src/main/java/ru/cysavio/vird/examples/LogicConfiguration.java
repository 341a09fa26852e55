package ru.cysavio.vird.examples;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The caller's part of the logic module: its services, with the scheduled retry of failed deletes.
 * temp.dir comes from the system property of that name.
 */
@Configuration
@ComponentScan("ru.cysavio.vird.logic")
@EnableScheduling
public class LogicConfiguration {
}
