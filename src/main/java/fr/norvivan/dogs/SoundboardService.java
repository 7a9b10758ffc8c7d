package fr.norvivan.dogs;

/**
 * The audio service of the soundboard screens.
 */
public class SoundboardService extends AudioService
{
}
