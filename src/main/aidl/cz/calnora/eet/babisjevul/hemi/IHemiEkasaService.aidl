// The hub service of the eKasa app: it passes AT commands to the customer's display hub.
package cz.calnora.eet.babisjevul.hemi;

interface IHemiEkasaService {
    void sendAtCommand(String atCommand);
}
