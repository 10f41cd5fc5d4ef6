package dev.bravatix.api;

import dev.bravatix.api.model.CourseView;
import dev.bravatix.api.model.ParkourRunView;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Integration facade exposing courses and active runs. Registered in the Bukkit services manager
 * while enabled and unregistered on disable.
 */
public interface BravaTixApi {
  Collection<CourseView> courses();

  Optional<CourseView> findCourse(String courseName);

  Optional<ParkourRunView> activeRun(UUID playerId);

  boolean isRunning(UUID playerId);
}
