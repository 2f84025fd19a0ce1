package dorriria.api;

/**
 * The running build tool as handed to plug-ins. The core's DorriRia implements it; plug-ins
 * receive it only to pass it back, so it exposes nothing of the core.
 */
public interface IEBuild {
}
