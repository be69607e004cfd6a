/*
 * Opens a JavaFX window holding a CropperPane, loads a web image into it, asks for a default crop
 * and logs every crop-change callback to standard output. A toolbar above the pane holds one
 * button that calls the cropper's marching-ants method.
 */
package com.cyverel.components.crop;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class CropperDemo extends Application {
    
    @Override
    public void start(Stage stage) {
        // Create a cropper pane
        CropperPane cropperPane = new CropperPane();
        
        // Set an image 
        cropperPane.setImage(new Image("https://upload.wikimedia.org/wikipedia/commons/thumb/3/3f/Fronalpstock_big.jpg/640px-Fronalpstock_big.jpg"));
        
        // Create default crop 
        cropperPane.createDefaultCrop();
        
        // Add a crop change listener
        cropperPane.addCropChangeListener(new CropChangeListener() {
            // Each callback only prints, so the console shows the order in which the pane sends
            // crop events.
            @Override
            public void cropChangeStarted() {
                System.out.println("Crop change started");
            }

            @Override
            public void cropChanged(Rectangle2D newBounds) {
                System.out.println("Crop changed to: " + newBounds);
            }

            @Override
            public void cropChangeFinished(Rectangle2D finalBounds) {
                System.out.println("Crop change finished at: " + finalBounds);
            }
        });
        
        // Add toggle for marching ants
        Button toggleAnts = new Button("Toggle Marching Ants");
        // The handler acts only when the cropper reports a visible crop; otherwise the press does
        // nothing.
        toggleAnts.setOnAction(e -> {
            if (cropperPane.isCropVisible()) {
                cropperPane.toggleMarchingAnts(true);
            }
        });
        
        // Add custom toolbar
        ToolBar toolbar = new ToolBar(toggleAnts);
        
        // Layout
        BorderPane root = new BorderPane();
        root.setCenter(cropperPane);
        root.setTop(toolbar);
        
        // The window opens at 800 by 600 pixels, with the cropper filling the center below the
        // toolbar.
        Scene scene = new Scene(root, 800, 600);
        stage.setTitle("JavaFX Image Cropper Demo");
        stage.setScene(scene);
        stage.show();
    }
    
    public static void main(String[] args) {
        // With no class argument, launch starts this Application subclass and then calls start on
        // the JavaFX application thread.
        launch();
    }
}
