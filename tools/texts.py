"""The texts of /text__xx.txt: (texts, (table 0, table 1, table 2), help page, about page)."""


def table(size, entries):
    rows = [''] * size
    for i, text in entries.items():
        rows[i] = text
    return rows


EN = (
    ['OK', 'Exit', 'Menu', 'Settings', 'Story', 'Retry', 'Continue', 'Help', 'About', 'Play with sound?',
     'Bonus mode', 'Language', 'English', 'End game', 'Back', 'Select', 'Change', 'Continue', 'Sound',
     'Vibration', 'Prologue', 'On', 'Off', 'Yes', 'No', 'Version', 'Score', 'Level', 'High scores', 'Erase',
     'Erase all high scores?', 'Loading', 'Pause', 'No scores yet', 'Lives', 'Meter', 'Time', 'Wave', 'Stars',
     'End this game?', 'Are you sure?', 'Skip', 'Reset progress', 'Stage', 'More games',
     'Get more games from the portal?'],
    (table(36, {0: 'Stars to find: ', 1: 'Found:', 2: 'Harbour', 3: 'Forest', 4: 'Caves', 5: 'Fortress',
                6: 'Tower', 7: 'Rescue', 8: 'Rex', 9: 'Blue', 10: 'Ivy', 11: 'Sol', 12: 'Vio',
                13: 'Rex', 14: 'Blue', 15: 'Ivy', 16: 'Sol', 17: 'Vio',
                18: 'Special: a fireball.', 19: 'Special: freezes enemies near him.',
                20: 'Special: calls a decoy friend.', 21: 'Special: twin shots both ways.',
                22: 'Special: a spin through enemies.', 23: 'Gems to find: ', 24: ' - all found',
                25: 'The hero fell. Try again.', 26: 'This hero is lost! Save them in the rescue stage.',
                27: 'Stage clear!', 28: 'Well done! A new stage is open.',
                29: 'Bonus mode: beat wave after wave. Press Back to start.', 30: 'Bonus over!',
                31: 'Everyone is free again!', 32: 'Enemies', 33: 'Pickups', 34: 'Bonus', 35: 'Score'}),
     table(72, {62: 'Victory! You found every star.', 63: 'A true champion! The next round is harder.',
                64: 'Victory!', 65: 'Some stars are still hidden. The next round is harder.',
                66: 'Game over', 71: 'Bonus mode is open in the main menu!'}),
     ['Welcome! Walk with 4 and 6, jump with 2, attack with 5.',
      'Crouch with 8; press 8 again to drop through a thin floor.', 'Reach the end of the stage.',
      'The harbour. Watch out for the jumper.', 'The forest. Ride the lift and mind the pit.',
      'The caves. Something hides in the dark.', 'The fortress. Find a way through the door.',
      'The boss waits at the end.', 'The door is open!', 'Extra life!', 'Extra meter!',
      'The hidden gem counts down no more.', 'Take that!', 'Too slow!', 'Ha!', 'Wave ', 'All clear!',
      'You will pay for this!', 'The tower. This is the last fight.', 'Free your friends!']),
    ['Walk: 4 and 6. Jump: 2, or 1 and 3 to the side.', 'Crouch: 8. Drop through thin floors: 8 twice.',
     'Attack: 5. Special: 0, when the meter shows five coins.', 'Pause: the left soft key.',
     'Gems and stars open the last stage.'],
    ['A side-scrolling fighting game.', 'Five heroes, five stages, one tower.'],
)

DE = (
    ['OK', 'Beenden', 'Menü', 'Einstellungen', 'Geschichte', 'Nochmal', 'Weiter', 'Hilfe', 'Info',
     'Mit Ton spielen?', 'Bonusmodus', 'Sprache', 'Deutsch', 'Spiel beenden', 'Zurück', 'Wählen', 'Ändern',
     'Weiter', 'Ton', 'Vibration', 'Prolog', 'An', 'Aus', 'Ja', 'Nein', 'Version', 'Punkte', 'Level',
     'Bestenliste', 'Löschen', 'Alle Bestwerte löschen?', 'Lädt', 'Pause', 'Noch keine Punkte', 'Leben',
     'Energie', 'Zeit', 'Welle', 'Sterne', 'Dieses Spiel beenden?', 'Bist du sicher?', 'Überspringen', 'Fortschritt löschen',
     'Stufe', 'Mehr Spiele', 'Mehr Spiele im Portal holen?'],
    (table(36, {0: 'Sterne zu finden: ', 1: 'Gefunden:', 2: 'Hafen', 3: 'Wald', 4: 'Höhlen', 5: 'Festung',
                6: 'Turm', 7: 'Rettung', 8: 'Rex', 9: 'Blue', 10: 'Ivy', 11: 'Sol', 12: 'Vio',
                13: 'Rex', 14: 'Blue', 15: 'Ivy', 16: 'Sol', 17: 'Vio',
                18: 'Spezial: ein Feuerball.', 19: 'Spezial: friert Gegner ein.',
                20: 'Spezial: ruft einen Lockvogel.', 21: 'Spezial: Doppelschuss nach beiden Seiten.',
                22: 'Spezial: eine Drehung durch die Gegner.', 23: 'Edelsteine zu finden: ', 24: ' - alle gefunden',
                25: 'Der Held ist gefallen. Nochmal!', 26: 'Dieser Held ist gefangen! Rette ihn in der Rettungsstufe.',
                27: 'Stufe geschafft!', 28: 'Gut gemacht! Eine neue Stufe ist offen.',
                29: 'Bonusmodus: besiege Welle um Welle. Zurück startet.', 30: 'Bonus vorbei!',
                31: 'Alle sind wieder frei!', 32: 'Gegner', 33: 'Fundstücke', 34: 'Bonus', 35: 'Punkte'}),
     table(72, {62: 'Sieg! Du hast jeden Stern gefunden.', 63: 'Ein wahrer Meister! Die nächste Runde wird härter.',
                64: 'Sieg!', 65: 'Einige Sterne fehlen noch. Die nächste Runde wird härter.',
                66: 'Spiel vorbei', 71: 'Der Bonusmodus ist jetzt im Hauptmenü offen!'}),
     ['Willkommen! Laufen mit 4 und 6, springen mit 2, angreifen mit 5.',
      'Ducken mit 8; nochmal 8 fällt durch einen dünnen Boden.', 'Erreiche das Ende der Stufe.',
      'Der Hafen. Pass auf den Springer auf.', 'Der Wald. Fahr mit dem Aufzug, Vorsicht Grube.',
      'Die Höhlen. Etwas versteckt sich im Dunkeln.', 'Die Festung. Finde einen Weg durch die Tür.',
      'Am Ende wartet der Boss.', 'Die Tür ist offen!', 'Extraleben!', 'Extra-Energie!',
      'Der versteckte Edelstein zählt nicht mehr.', 'Nimm das!', 'Zu langsam!', 'Ha!', 'Welle ', 'Alles frei!',
      'Das wirst du büßen!', 'Der Turm. Der letzte Kampf.', 'Befreie deine Freunde!']),
    ['Laufen: 4 und 6. Springen: 2, oder 1 und 3 zur Seite.', 'Ducken: 8. Durch dünne Böden: zweimal 8.',
     'Angriff: 5. Spezial: 0, wenn die Energie fünf Münzen zeigt.', 'Pause: linke Softtaste.',
     'Edelsteine und Sterne öffnen die letzte Stufe.'],
    ['Ein Prügelspiel mit Seitenlauf.', 'Fünf Helden, fünf Stufen, ein Turm.'],
)

TEXTS = {'en': EN, 'de': DE}
